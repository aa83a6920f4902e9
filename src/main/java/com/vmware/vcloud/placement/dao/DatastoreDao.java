package com.vmware.vcloud.placement.dao;

import com.vmware.ssdc.val.types.DatastoreVALRef;

/**
 * Existence depends on both the moref and the vCenter of the reference.
 */
public interface DatastoreDao {
    /**
     * Determines if a datastore object exists for the DatastoreVALRef instance.
     * @param datastoreValRef The data store val ref.
     * @return true if the datastore object exists; false otherwise.
     */
    public boolean datastoreExistsForValRef(DatastoreVALRef datastoreValRef);
}
