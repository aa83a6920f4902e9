/*
 * Stand-in for the platform's managed-object reference (com.vmware.ssdc.val.types.VALRef). A
 * reference is the URI moref://<moref>/<Type>#<vCenter id>.
 */
package com.vmware.ssdc.val.types;

import java.io.Serializable;
import java.net.URI;

/**
 * A reference to a managed object in one vCenter.
 */
public class VALRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String moref;
    private final ValRefType type;
    private final String vCenterId;

    protected VALRef(String moref, ValRefType type, String vCenterId) {
        this.moref = moref;
        this.type = type;
        this.vCenterId = vCenterId;
    }

    public static VALRef fromURI(URI uri) {
        return VALRefFactory.fromURI(uri);
    }

    public ValRefType getType() {
        return type;
    }

    public URI toURI() {
        return URI.create("moref://" + moref + "/" + type + "#" + vCenterId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VALRef && toURI().equals(((VALRef) other).toURI());
    }

    @Override
    public int hashCode() {
        return toURI().hashCode();
    }

    @Override
    public String toString() {
        return toURI().toString();
    }
}
