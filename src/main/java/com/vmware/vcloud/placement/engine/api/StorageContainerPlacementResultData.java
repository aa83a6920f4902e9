/*
 * Serializable result that names one storage pod instead of a datastore, with
 * isStoragePodPlacement fixed at true. VirtualMachineInitialPlacementResultData reports the same
 * when its VM home is such a result.
 */
package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.StoragePodVALRef;

import java.io.Serializable;

/**
 * Storage placed on the given storage pod.
 */
public class StorageContainerPlacementResultData implements StorageContainerPlacementResult, Serializable {

   private static final long serialVersionUID = 1L;

   private final StoragePodVALRef storagePod;

   public StorageContainerPlacementResultData(StoragePodVALRef storagePod) {
      this.storagePod = storagePod;
   }

   @Override
   public boolean isStoragePodPlacement() {
      return true;
   }

   @Override
   public StoragePodVALRef getStoragePodVALRef() {
      return storagePod;
   }
}
