/*
 * Stand-in for the platform's storage pod reference (com.vmware.ssdc.val.types.StoragePodVALRef).
 */
package com.vmware.ssdc.val.types;

/**
 * A reference to a storage pod.
 */
public class StoragePodVALRef extends VALRef {

    private static final long serialVersionUID = 1L;

    public StoragePodVALRef(String moref, String vCenterId) {
        super(moref, ValRefType.STORAGE_POD, vCenterId);
    }
}
