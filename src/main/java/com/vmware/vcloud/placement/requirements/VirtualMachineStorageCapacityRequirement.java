package com.vmware.vcloud.placement.requirements;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * Storage requirements of a VM: one for the VM home and one per disk. The value is the per-disk
 * map.
 */
public interface VirtualMachineStorageCapacityRequirement
      extends Requirement<Map<VmDiskRef, ProfileRequirement>> {
   ProfileRequirement getVmHomeCapacityRequirement();

   Map<VmDiskRef, ProfileRequirement> getDiskStorageCapacityRequirements();
}
