/*
 * Stand-in for the cell's datastore inventory (the database behind DatastoreDao): every datastore
 * reference is taken to exist.
 */
package com.vmware.vcloud.placement.dao.standin;

import com.vmware.ssdc.val.types.DatastoreVALRef;
import com.vmware.vcloud.placement.dao.DatastoreDao;

/**
 * Reports every datastore as existing.
 */
public class DatastoreDaoStandIn implements DatastoreDao {

    @Override
    public boolean datastoreExistsForValRef(DatastoreVALRef datastoreValRef) {
        return true;
    }
}
