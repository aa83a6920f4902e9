package com.vmware.pbm.resourcecatalog.provider;

import java.net.URI;
import java.util.Set;

/**
 * Returning null is allowed. ResourceCatalogImpl skips that result.
 */
public interface ObjectProvider {


    /**
     * This is the main API used to enumerate all the supported Objects
     * @param objectType Object Type
     * @return URIS for all the Objects belonging to the
     * specified type.
     */
    public Set<URI> enumerateInstance(String objectType);

}
