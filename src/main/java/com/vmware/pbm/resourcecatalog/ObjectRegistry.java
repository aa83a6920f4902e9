package com.vmware.pbm.resourcecatalog;

import com.vmware.pbm.resourcecatalog.provider.ObjectProvider;

import java.util.Set;

/**
 * Registry to map given an {@link ObjectData} type to object providers
 */
public interface ObjectRegistry {

   /**
    * Registers a list of object types against the given ObjectProvider.
    * 
    * @param objectProvider
    *           provider of the object type data
    * @param objectTypes
    *           object types that are being registered
    */
   public void registerObjectTypes(ObjectProvider objectProvider,
         Set<String> objectTypes);

   /**
    * Unregisters the list of object types registered against the given
    * ObjectProvider.
    * 
    * @param objectProvider
    *           provider of the object type data
    * @param objectTypes The list of object types to be unregistered.
    */
   public void unregisterObjectTypes(ObjectProvider objectProvider,
         Set<String> objectTypes);
}
