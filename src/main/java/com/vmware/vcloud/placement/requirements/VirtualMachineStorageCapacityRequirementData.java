/*
 * Holds a VM's storage needs as one requirement of the caller's type. The per-disk profile map is
 * the stored value, and the VM home profile requirement is kept beside it.
 */
package com.vmware.vcloud.placement.requirements;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * A VM storage requirement of the given type.
 */
public class VirtualMachineStorageCapacityRequirementData
      extends RequirementData<Map<VmDiskRef, ProfileRequirement>>
      implements VirtualMachineStorageCapacityRequirement {

   private static final long serialVersionUID = 1L;

   private final ProfileRequirement vmHome;

   public VirtualMachineStorageCapacityRequirementData(RequirementType type,
         ProfileRequirement vmHome, Map<VmDiskRef, ProfileRequirement> perDisk) {
      super(type, perDisk);
      this.vmHome = vmHome;
   }

   @Override
   public ProfileRequirement getVmHomeCapacityRequirement() {
      return vmHome;
   }

   @Override
   public Map<VmDiskRef, ProfileRequirement> getDiskStorageCapacityRequirements() {
      // Returns the stored value itself, so this and getValue() give the same map.
      return getValue();
   }
}
