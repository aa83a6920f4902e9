/*
 * Wraps a per-disk map of IOPS requirements as one requirement whose type is fixed to Iops; the
 * map is the stored value.
 */
package com.vmware.vcloud.placement.requirements;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * A VM IOPS requirement, of type Iops like its parts.
 */
public class VirtualMachineIopsCapacityRequirementData
      extends RequirementData<Map<VmDiskRef, IopsCapacityRequirement>>
      implements VirtualMachineIopsCapacityRequirement {

   private static final long serialVersionUID = 1L;

   public VirtualMachineIopsCapacityRequirementData(Map<VmDiskRef, IopsCapacityRequirement> perDisk) {
      super(RequirementType.Iops, perDisk);
   }

   @Override
   public Map<VmDiskRef, IopsCapacityRequirement> getPerDiskIopsCapacityRequirements() {
      // Returns the stored value itself, so this getter and getValue() never differ.
      return getValue();
   }
}
