package com.vmware.pbm.resourcecatalog.provider;

import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;

import java.net.URI;
import java.util.Set;

/**
 * ResourceCatalogImpl passes every requested object, including ones of other types. A null result
 * is logged and skipped.
 */
public interface PropertyProvider {

    /**
     * This is the main API used to retrieve the values of the properties (given the specified URIs.
     *
     * Note: Must not add any state; should be stateless.
     *
     * @param objects
     * Set of URIs for the list of objects.
     * @param properties
     * Set of property identifiers.
     * @return ObjectPropertySet
     */
    public Set<ObjectPropertySet> retrieveProperty(
            Set<URI> objects,
            Set<String> properties) throws InvalidArgumentException;

}
