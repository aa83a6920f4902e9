package com.vmware.vcloud.placement.requirements;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * IOPS requirements of a VM, one per disk. The value is the per-disk map.
 */
public interface VirtualMachineIopsCapacityRequirement
      extends Requirement<Map<VmDiskRef, IopsCapacityRequirement>> {
   Map<VmDiskRef, IopsCapacityRequirement> getPerDiskIopsCapacityRequirements();
}
