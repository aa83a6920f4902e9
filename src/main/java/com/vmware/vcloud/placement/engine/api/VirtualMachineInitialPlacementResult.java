package com.vmware.vcloud.placement.engine.api;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * Storage of a VM where the home and each disk may be on a datastore or a storage pod.
 */
public interface VirtualMachineInitialPlacementResult extends StoragePlacementResult {
   StoragePlacementResult getVmHomePlacementResult();

   Map<VmDiskRef, StoragePlacementResult> getVmDiskPlacementResults();
}
