/*
 * Holds a VM's datastore affinity as one requirement. The per-disk map is the stored value, and
 * the VM home requirement is kept in its own field beside it.
 */
package com.vmware.vcloud.placement.requirements;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * A VM datastore affinity requirement, of type DatastoreAffinity like its parts.
 */
public class VirtualMachineDatastoreAffinityRequirementData
      extends RequirementData<Map<VmDiskRef, DatastoreAffinityRequirement>>
      implements VirtualMachineDatastoreAffinityRequirement {

   private static final long serialVersionUID = 1L;

   private final DatastoreAffinityRequirement vmHome;

   public VirtualMachineDatastoreAffinityRequirementData(DatastoreAffinityRequirement vmHome,
         Map<VmDiskRef, DatastoreAffinityRequirement> perDisk) {
      // The type is fixed, whatever the parts hold. The disk getter below returns this same stored
      // value, so both views always give one map.
      super(RequirementType.DatastoreAffinity, perDisk);
      this.vmHome = vmHome;
   }

   @Override
   public DatastoreAffinityRequirement getVmHomeDatastoreRequirement() {
      return vmHome;
   }

   @Override
   public Map<VmDiskRef, DatastoreAffinityRequirement> getDiskDatastoreRequirements() {
      return getValue();
   }
}
