package com.vmware.vcloud.placement.engine.api;

/**
 * Where storage was placed: a datastore, or a storage pod when isStoragePodPlacement is true.
 */
public interface StoragePlacementResult {
   boolean isStoragePodPlacement();
}
