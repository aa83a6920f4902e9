/*
 * Stand-in for the cell's object id (com.vmware.vcloud.common.model.BaseObjectId): a UUID.
 */
package com.vmware.vcloud.common.model;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

/**
 * The id of an object of the cell.
 */
public final class BaseObjectId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    private BaseObjectId(UUID uuid) {
        this.uuid = uuid;
    }

    public static BaseObjectId from(UUID uuid) {
        return new BaseObjectId(uuid);
    }

    /**
     * @return the id as a URN, urn:uuid:&lt;uuid&gt;
     */
    public URI toURI() {
        return URI.create("urn:uuid:" + uuid);
    }
}
