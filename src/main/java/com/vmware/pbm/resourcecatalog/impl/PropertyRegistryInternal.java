package com.vmware.pbm.resourcecatalog.impl;

import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectInfo;
import com.vmware.pbm.resourcecatalog.PropertyRegistry;
import com.vmware.pbm.resourcecatalog.provider.PropertyProvider;

import java.util.Map;
import java.util.Set;

/**
 * Internal interface of PropertyRegistry.
 */
public interface PropertyRegistryInternal  extends PropertyRegistry{

   /**
    * Retrieves the list of properties, paired together as type and property name,
    * for an object type with the given name
    * 
    * @param typeName
    *           The name of the type to retrieve the properties for
    * @return The objectInfo instance, which is paired together as object type
    *         and the property metadata set which of type {@link PropertyMetadata}.
    */
   public ObjectInfo getProperties(String typeName);

   /**
    * Retrieves the set of property providers that can retrieve the provided
    * property tuple
    * 
    * @param property
    *           The list of PropertyTypes being queried. Set
    *           (TypePropertyTuple) The TypePropertyTuple is of the format
    *           (ObjectData type, name)
    * @return A mapping from PropertyProvider to the PropertyTypes. Map
    *         PropertyProvider (Set TypePropertyTuple).
    * @throws InvalidArgumentException if no provider is registered for one of the tuples
    */
   public Map<PropertyProvider, Set<TypePropertyTuple>> getPropertyProviders(
         Set<TypePropertyTuple> property) throws InvalidArgumentException;

}
