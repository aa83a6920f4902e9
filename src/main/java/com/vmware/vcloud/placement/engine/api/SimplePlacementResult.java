package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;

/**
 * Storage placed on one datastore.
 */
public interface SimplePlacementResult extends StoragePlacementResult {
   DatastoreVALRef getDatastoreVALRef();
}
