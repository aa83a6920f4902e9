/*
 * Read interface over a catalog of object types that lists the types, a type's property metadata,
 * its instances as URIs, and property values for chosen instances.
 */
package com.vmware.pbm.resourcecatalog;

import java.net.URI;
import java.util.Set;

public interface ResourceCatalog {

   public Set<String> enumerateType();
   
   public ObjectInfo enumerateProperties(String objType);
   
   public Set<URI> enumerateInstance(String objType);
   
   public Set<ObjectPropertySet> retrieveProperty(Set<URI> uris,Set<String> property)throws InvalidArgumentException;
}
