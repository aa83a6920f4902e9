/*
 * Stand-in for the platform's datastore reference (com.vmware.ssdc.val.types.DatastoreVALRef).
 */
package com.vmware.ssdc.val.types;

/**
 * A reference to a datastore.
 */
public class DatastoreVALRef extends VALRef {

    private static final long serialVersionUID = 1L;

    public DatastoreVALRef(String moref, String vCenterId) {
        super(moref, ValRefType.DATASTORE, vCenterId);
    }
}
