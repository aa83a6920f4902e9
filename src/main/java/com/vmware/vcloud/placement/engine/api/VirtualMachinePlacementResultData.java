/*
 * VM storage result: the home datastore is held by SimplePlacementResultData and returned by
 * getDatastoreVALRef, and each disk's datastore sits in the per-disk map, kept as given. It always
 * reports a datastore placement, never a storage pod.
 */
package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;
import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * The given VM home datastore and per-disk datastores.
 */
public class VirtualMachinePlacementResultData extends SimplePlacementResultData
      implements VirtualMachinePlacementResult {

   private static final long serialVersionUID = 1L;

   private final Map<VmDiskRef, DatastoreVALRef> perDisk;

   public VirtualMachinePlacementResultData(DatastoreVALRef vmHome,
         Map<VmDiskRef, DatastoreVALRef> perDisk) {
      super(vmHome);
      this.perDisk = perDisk;
   }

   @Override
   public Map<VmDiskRef, DatastoreVALRef> getDiskDatastoreValRefs() {
      return perDisk;
   }
}
