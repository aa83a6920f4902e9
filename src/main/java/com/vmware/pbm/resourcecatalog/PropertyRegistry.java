package com.vmware.pbm.resourcecatalog;

import com.vmware.pbm.resourcecatalog.provider.PropertyProvider;

import java.util.Set;

/**
 * Registry to map given a (@ObjectData type, name) tuple to property
 * providers Every property type is made up of (@ObjectData type, name) Example,
 * (Datastore, free space) is a property type The PropertyRegistry is a map from
 * property type to a list of PropertyProviders
 */
public interface PropertyRegistry {

   /**
    * Register Property data to property provider relationship. Previously
    * registered relationship for the given propertyProvider is updated.
    *
    * @param propertyProvider
    *           provider providing data for the list of object types.
    * @param propertyTypes
    *           the set of (ObjectType, property) tuple
    */
   public void registerPropertyTypes(PropertyProvider propertyProvider,
         Set<ObjectInfo> propertyTypes);

   /**
    * Unregister the given property tuple (ObjetType, Name) with
    * the specified propertyProvider
    * 
    * @param propertyProvider
    *           provider of the property
    * @param propertyTypes
    *           the set of propertyTypes that needs to be unregistered,
    *           Set (ObjectType, PropertyMetadata)
    */
   public void unregisterPropertyTypes(PropertyProvider propertyProvider,
         Set<ObjectInfo> propertyTypes);
}
