package com.vmware.pbm.resourcecatalog.impl;

import com.vmware.pbm.resourcecatalog.ObjectRegistry;
import com.vmware.pbm.resourcecatalog.provider.ObjectProvider;

import java.util.Map;
import java.util.Set;

/**
 * Internal interface of ObjectRegistry.
 */
public interface ObjectRegistryInternal extends ObjectRegistry {

   /**
    * Retrieves the list of registered object types
    * 
    * @return The list of registered object types
    */
   public Set<String> getObjectTypes();

   /**
    * Retrieves the list of object providers registred for a list of object
    * types.
    * 
    * @param objectTypes
    *           A set of object type strings
    * @return The list of providers (mapped to) the given list of object types
    *         The provider sets in the returned map are unmodifiable.
    *         
    */
   public Map<String, Set<ObjectProvider>> getObjectProvider(Set<String> objectTypes);

}
