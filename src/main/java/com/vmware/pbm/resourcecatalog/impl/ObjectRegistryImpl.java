package com.vmware.pbm.resourcecatalog.impl;

import com.vmware.pbm.resourcecatalog.provider.ObjectProvider;
import com.vmware.vcloud.common.diagnostics.Diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps two maps in step, type to providers and provider to types. All public methods synchronize
 * on this instance, which guards both maps.
 */
public class ObjectRegistryImpl implements ObjectRegistryInternal {

   /** Map from (ObjectData) to list of Providers */

   private Map<String, Set<ObjectProvider>> objectTypeToProviders;

   private Map<ObjectProvider, Set<String>> providersToObjectType;

   public ObjectRegistryImpl() {
      objectTypeToProviders = new HashMap<String, Set<ObjectProvider>>();
      providersToObjectType = new HashMap<ObjectProvider, Set<String>>();
   }

   /**
    * Register object type to object provider relationship. Previously
    * registered relationship for the given objectProvider is updated.
    *
    * @param objectProvider
    *           provider of the specified object types
    * @param objectTypes
    *           ObjectTypes that are being registered
    */
   @Diagnostics
   @Override
   public synchronized void registerObjectTypes(ObjectProvider objectProvider,
         Set<String> objectTypes) {

      assert(objectProvider!=null);
      // Checked only when assertions are enabled; without them an empty set registers no type yet
      // still adds an empty entry for the provider.
      assert(objectTypes!=null && objectTypes.size()!=0);

      Set<String> registeredObjectTypes = null;

      if (!providersToObjectType.containsKey(objectProvider)) {
         registeredObjectTypes = new HashSet<String>();
         providersToObjectType.put(objectProvider, registeredObjectTypes);
      } else {
         registeredObjectTypes = providersToObjectType.get(objectProvider);
      }

      for (String objectType : objectTypes) {

         Set<ObjectProvider> providers = objectTypeToProviders.get(objectType);

         if (providers == null) {
            providers = new HashSet<ObjectProvider>();
         }

         providers.add(objectProvider);

         // Put back every time so that a newly created set gets stored.
         objectTypeToProviders.put(objectType, providers);
         registeredObjectTypes.add(objectType);
      }
   }

   @Diagnostics
   @Override
   public synchronized void unregisterObjectTypes(ObjectProvider objectProvider,
         Set<String> objectTypes) {
      assert(objectProvider!=null);

      // A null or empty set removes every type the provider registered; the provider must already
      // be registered, as its recorded set is iterated.
      if(objectTypes == null || objectTypes.size()==0) {
         Set<String> objects = providersToObjectType.get(objectProvider);
         //Remove all the objecttypes registered with the provider.
         for(String objectType:objects) {
            removeProviderForObjectType(objectType, objectProvider);
            // Removing the provider entry inside the loop is harmless, as the loop walks the set
            // already fetched.
            providersToObjectType.remove(objectProvider);
         }
      } else {
         Set<String> alreadyRegisteredObjectTypes = providersToObjectType
               .get(objectProvider);
         //Remove the objectTypes from the objectProvider.
         alreadyRegisteredObjectTypes.removeAll(objectTypes);
         // Once the provider has no types left, its entry goes, so a later register starts from a
         // fresh set.
         if(alreadyRegisteredObjectTypes.size()==0) {
            providersToObjectType.remove(objectProvider);
         }
         //Remove objectProvider for object types.
         for(String objectType : objectTypes) {
            // Types never registered by this provider are passed over by
            // removeProviderForObjectType.
            removeProviderForObjectType(objectType, objectProvider);
         }
      }
   }

   @Override
   public synchronized Map<String, Set<ObjectProvider>> getObjectProvider(Set<String> objectTypes) {

      assert(objectTypes!=null);
      // An empty request yields null, not an empty map; types with no provider are left out of the
      // result.
      if (objectTypes.size() == 0) {
         return null;
      }

      Map<String, Set<ObjectProvider>> providersByObjectType = new HashMap<String, Set<ObjectProvider>>(
            objectTypes.size());

      for (String objectType : objectTypes) {
         if(objectTypeToProviders.containsKey(objectType)) {
         // Each set is a read-only copy taken under this registry's lock, so callers may iterate
         // it while other threads register or unregister.
         providersByObjectType.put(objectType,
               Collections.unmodifiableSet(new HashSet<ObjectProvider>(objectTypeToProviders
                     .get(objectType))));
         }
      }

      return providersByObjectType;
   }



   @Override
   public synchronized Set<String> getObjectTypes() {
      // Read-only copy of the type names taken under this registry's lock; later registrations
      // and removals do not show through it.
      return Collections.unmodifiableSet(new HashSet<String>(objectTypeToProviders.keySet()));
   }

   private synchronized void removeProviderForObjectType(String objectType,
         ObjectProvider objectProvider) {
      if(objectTypeToProviders.containsKey(objectType)) {
         Set<ObjectProvider> providers = objectTypeToProviders.get(objectType);
         providers.remove(objectProvider);
         // A type with no providers left is dropped, so getObjectTypes lists only types that still
         // have one.
         if(providers.size()==0) {
            objectTypeToProviders.remove(objectType);
         }
      }
   }
}
