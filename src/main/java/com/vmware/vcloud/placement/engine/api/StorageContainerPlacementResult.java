package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.StoragePodVALRef;

/**
 * Storage placed on a storage pod.
 */
public interface StorageContainerPlacementResult extends StoragePlacementResult {
   StoragePodVALRef getStoragePodVALRef();
}
