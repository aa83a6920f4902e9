package com.vmware.vcloud.placement.engine.api;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.io.Serializable;
import java.util.Map;

/**
 * The given VM home and per-disk results. It counts as a storage pod placement when the VM home
 * is on a storage pod.
 */
public class VirtualMachineInitialPlacementResultData
      implements VirtualMachineInitialPlacementResult, Serializable {

   private static final long serialVersionUID = 1L;

   private final StoragePlacementResult vmHome;
   private final Map<VmDiskRef, StoragePlacementResult> perDisk;

   public VirtualMachineInitialPlacementResultData(StoragePlacementResult vmHome,
         Map<VmDiskRef, StoragePlacementResult> perDisk) {
      this.vmHome = vmHome;
      this.perDisk = perDisk;
   }

   @Override
   public boolean isStoragePodPlacement() {
      return vmHome.isStoragePodPlacement();
   }

   @Override
   public StoragePlacementResult getVmHomePlacementResult() {
      return vmHome;
   }

   @Override
   public Map<VmDiskRef, StoragePlacementResult> getVmDiskPlacementResults() {
      return perDisk;
   }
}
