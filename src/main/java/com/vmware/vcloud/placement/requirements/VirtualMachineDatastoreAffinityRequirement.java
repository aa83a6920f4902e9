package com.vmware.vcloud.placement.requirements;

import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * Datastore affinity of a VM: an optional one for the VM home and one per disk. The value is the
 * per-disk map.
 */
public interface VirtualMachineDatastoreAffinityRequirement
      extends Requirement<Map<VmDiskRef, DatastoreAffinityRequirement>> {
   /**
    * The VM home requirement, or null when there is none.
    */
   DatastoreAffinityRequirement getVmHomeDatastoreRequirement();

   /**
    * The per-disk requirements; never null.
    */
   Map<VmDiskRef, DatastoreAffinityRequirement> getDiskDatastoreRequirements();
}
