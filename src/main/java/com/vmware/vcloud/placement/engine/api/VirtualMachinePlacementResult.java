package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;
import com.vmware.vcloud.placement.api.VmDiskRef;

import java.util.Map;

/**
 * Storage of a VM whose home, getDatastoreVALRef, and disks are all on datastores.
 */
public interface VirtualMachinePlacementResult extends SimplePlacementResult {
   Map<VmDiskRef, DatastoreVALRef> getDiskDatastoreValRefs();
}
