package com.vmware.pbm.resourcecatalog.impl;

import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectInfo;
import com.vmware.pbm.resourcecatalog.ObjectInfoData;
import com.vmware.pbm.resourcecatalog.PropertyMetadata;
import com.vmware.pbm.resourcecatalog.provider.PropertyProvider;
import com.vmware.vcloud.common.diagnostics.Diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of PropertyRegistry interface.
 */
public class PropertyRegistryImpl implements PropertyRegistryInternal {

   /** Map from (ObjectData type, property name) to set of Providers */
   private Map<TypePropertyTuple, Set<PropertyProvider>> propertyToProvider;

   /**
    * Reverse index of propertyToProvider, used to unregister everything one provider registered.
    */
   private Map<PropertyProvider, Set<TypePropertyTuple>> providerToProperty;

   /**
    * Property metadata per object type, shared by all providers; getProperties returns copies of
    * these sets.
    */
   private Map<String, Set<PropertyMetadata>> objectTypeToProperties;

   public PropertyRegistryImpl() {
      propertyToProvider = new HashMap<TypePropertyTuple, Set<PropertyProvider>>();
      providerToProperty = new HashMap<PropertyProvider, Set<TypePropertyTuple>>();
      objectTypeToProperties = new HashMap<String, Set<PropertyMetadata>>();
   }

   /**
    * Register Property data to property provider relationship. Previously
    * registered relationship for the given propertyProvider is updated.
    *
    * @param propertyProvider
    *           provider of the specified property types
    * @param propertyTypes
    *           object types and their properties that are being registered
    */

   @Diagnostics
   @Override
   public synchronized void registerPropertyTypes(PropertyProvider propertyProvider,
         Set<ObjectInfo> propertyTypes) {
      assert(propertyProvider!=null);

      // Checked only when assertions are enabled; without them an empty set still adds an empty
      // tuple set for the provider.
      assert(propertyTypes!=null && propertyTypes.size()!=0);

      Set<TypePropertyTuple> registeredTuples = null;

      if (!providerToProperty.containsKey(propertyProvider)) {
         registeredTuples = new HashSet<TypePropertyTuple>();
         providerToProperty.put(propertyProvider, registeredTuples);
      } else {
         registeredTuples = providerToProperty.get(propertyProvider);
      }

      for (ObjectInfo oi : propertyTypes) {

         String objectType = oi.getType();

         Set<PropertyMetadata> properties = null;
         if (!objectTypeToProperties.containsKey(objectType)) {
            properties = new HashSet<PropertyMetadata>();
            objectTypeToProperties.put(objectType, properties);
         } else {
            properties = objectTypeToProperties.get(objectType);
         }

         for (PropertyMetadata prop : oi.getProperty()) {

            // Merged by PropertyMetadata equals, so two providers registering the same name and
            // class add a single entry.
            properties.add(prop);
            // Providers are indexed by type and name only, so one name registered with different
            // classes maps to one tuple.
            TypePropertyTuple tuple = new TypePropertyTuple(objectType, prop
                  .getName());

            Set<PropertyProvider> providers = propertyToProvider.get(tuple);

            if (providers == null) {
               providers = new HashSet<PropertyProvider>();
            }

            providers.add(propertyProvider);

            // Put back every time so that a newly created set gets stored.
            propertyToProvider.put(tuple, providers);
            registeredTuples.add(tuple);
         }
      }
   }

   /**
    * Unregister the given property tuple (ObjetType, Name) with the specified
    * propertyProvider
    * 
    * @param propertyProvider
    *           provider of the property
    * @param propertyTypes
    *           the set of propertyTypes that needs to be unregistered,
    *           Set (ObjectType, PropertyMetadata)
    */

   @Diagnostics
   @Override
   public synchronized void unregisterPropertyTypes(PropertyProvider propertyProvider,
         Set<ObjectInfo> propertyTypes) {

      assert(propertyProvider!=null);

      // A null or empty set removes everything the provider registered, its reverse-index entry
      // included; the provider must already be registered, as its tuple set is iterated.
      if (propertyTypes == null || propertyTypes.size() == 0) {
         Set<TypePropertyTuple> registeredTuples = providerToProperty.remove(propertyProvider);
         for (TypePropertyTuple tuple : registeredTuples) {

            removeProviderForTuple(tuple, propertyProvider);

            String objectType = tuple.getType();

            // Metadata is matched by name alone here, so every entry of that name for the type is
            // dropped once no provider serves the name any more.
            Set<PropertyMetadata> registeredProps = objectTypeToProperties.get(objectType);
            if (registeredProps != null && !propertyToProvider.containsKey(tuple)) {
               // Collected first and removed afterwards, because removing from registeredProps
               // while iterating it would throw ConcurrentModificationException.
               Set<PropertyMetadata> removedProps = new HashSet<PropertyMetadata>();
               for (PropertyMetadata prop : registeredProps) {
                  if (prop.getName().equals(tuple.getProperty())) {
                     removedProps.add(prop);
                  }
               }
               registeredProps.removeAll(removedProps);
               if (registeredProps.size() == 0) {
                  objectTypeToProperties.remove(objectType);
               }
            }
         }
      } else {
         Set<TypePropertyTuple> registeredTuples = providerToProperty.get(propertyProvider);

         for (ObjectInfo oi : propertyTypes) {
            String objectType = oi.getType();
            Set<PropertyMetadata> registeredProps = objectTypeToProperties
                  .get(objectType);
            for (PropertyMetadata prop : oi.getProperty()) {
               TypePropertyTuple tuple = new TypePropertyTuple(oi.getType(),
                     prop.getName());
               registeredTuples.remove(tuple);
               removeProviderForTuple(tuple, propertyProvider);
               if (registeredProps != null && !propertyToProvider.containsKey(tuple)) {
                  // Removal goes by PropertyMetadata equals, so the class must match the
                  // registered one as well as the name. Metadata that another provider still
                  // serves stays.
                  registeredProps.remove(prop);
               }
            }

            // Checked after each ObjectInfo; once the provider has no tuples left, its entry is
            // dropped.
            if (registeredTuples.size() == 0) {
               providerToProperty.remove(propertyProvider);
            }

            // An object type with no metadata left is dropped, so getProperties returns null for
            // it.
            if (registeredProps != null && registeredProps.size() == 0) {
               objectTypeToProperties.remove(objectType);
            }
         }
      }

   }

   /**
    * Retrieves the set of property providers for the specified property type
    * Property type is specified by an ObjectType and name. The property
    * providers for a property type is the set of providers who can return
    * values for that property type.
    *
    * @param property
    *           list of (ObjectData type, name) tuples
    * @return mapping from propertyProvider to property set
    *         <PropertyProvider, Set<TypePropertyTuple>
    * @throws InvalidArgumentException if no provider is registered for one of the tuples
    */
   @Override
   public synchronized Map<PropertyProvider, Set<TypePropertyTuple>> getPropertyProviders(
         Set<TypePropertyTuple> property) throws InvalidArgumentException {

      assert(property!=null);

      // An empty request yields null, not an empty map.
      if (property.size() == 0) {
         return null;
      }
      Map<PropertyProvider, Set<TypePropertyTuple>> providersToTuple = new HashMap<PropertyProvider, Set<TypePropertyTuple>>();

      for (TypePropertyTuple tuple : property) {
         Set<PropertyProvider> providers = propertyToProvider.get(tuple);
         // One tuple with no provider fails the whole call; no partial map is returned.
         if(providers == null) {
            throw new InvalidArgumentException(tuple.getType(), tuple.getProperty());
         }
         // Inverts the index so each provider gets the tuples it can serve. If P1 serves
         // (Datastore, a) and (Datastore, b) and P2 serves only b, the result is P1 to {a, b} and
         // P2 to {b}.
         for (PropertyProvider provider : providers) {
            Set<TypePropertyTuple> tupleSet = providersToTuple.get(provider);
            if (tupleSet == null) {
               tupleSet = new HashSet<TypePropertyTuple>();
            }
            tupleSet.add(tuple);
            providersToTuple.put(provider, tupleSet);
         }
      }

      // Replacing values of existing keys while iterating keySet is not a structural change to a
      // HashMap, so no ConcurrentModificationException arises.
      for(PropertyProvider propProvider: providersToTuple.keySet()) {
         Set<TypePropertyTuple> tupleSet = providersToTuple.get(propProvider);
         // These sets are created per call, so wrapping them only keeps callers from changing
         // them.
         providersToTuple.put(propProvider, Collections.synchronizedSet(Collections.unmodifiableSet(tupleSet)));
      }

      return providersToTuple;
   }

   /**
    * Retrieves the list of property and their types for a given type name
    * 
    * @param typeName
    *           the object type to look up
    * @return The list of properties and their types. The returned set is an
    *         unmodifiable Set.
    */
   @Override
   public synchronized ObjectInfo getProperties(String typeName) {

      assert(typeName!=null);

      // An unknown type yields null rather than an empty ObjectInfo.
      if (!objectTypeToProperties.containsKey(typeName)) {
         return null;
      }

      // The set is a read-only copy taken under this registry's lock, so callers may iterate it
      // while other threads register or unregister.
      return new ObjectInfoData(typeName,
            Collections.unmodifiableSet(new HashSet<PropertyMetadata>(objectTypeToProperties
                  .get(typeName))));
   }

   private synchronized void removeProviderForTuple(TypePropertyTuple tuple, PropertyProvider provider) {
      if(propertyToProvider.containsKey(tuple)) {
         Set<PropertyProvider> providers = propertyToProvider.get(tuple);
         providers.remove(provider);
         // A tuple with no providers left is dropped, so getPropertyProviders then throws for it.
         if(providers.size()==0) {
            propertyToProvider.remove(tuple);
         }
      }
   }
}
