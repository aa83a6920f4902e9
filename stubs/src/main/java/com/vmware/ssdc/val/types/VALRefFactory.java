/*
 * Stand-in for the platform's reference parser (com.vmware.ssdc.val.types.VALRefFactory): parses
 * moref://<moref>/<Type>#<vCenter id> into the reference of its type.
 */
package com.vmware.ssdc.val.types;

import java.net.URI;

/**
 * Parses reference URIs.
 */
public final class VALRefFactory {

    private VALRefFactory() {
    }

    /**
     * @throws IllegalArgumentException if the URI is not a moref:// reference of a known type
     */
    public static VALRef fromURI(URI uri) {
        String path = uri.getPath();
        if (!"moref".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getFragment() == null
              || path == null || path.length() < 2) {
            throw new IllegalArgumentException("Not a reference URI: " + uri);
        }
        ValRefType type = ValRefType.fromSegment(path.substring(1));
        switch (type) {
            case DATASTORE:
                return new DatastoreVALRef(uri.getAuthority(), uri.getFragment());
            case STORAGE_POD:
                return new StoragePodVALRef(uri.getAuthority(), uri.getFragment());
            default:
                return new VALRef(uri.getAuthority(), type, uri.getFragment());
        }
    }
}
