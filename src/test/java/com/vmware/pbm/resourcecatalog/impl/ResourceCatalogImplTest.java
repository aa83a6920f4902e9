/*
 * Tests a catalog built over an object registry and a property registry. Providers register
 * properties for the ResourcePool type, and the object registry lists two pools. The catalog
 * merges the providers' answers, refuses properties no provider serves, and follows registrations
 * and unregistrations. Each test starts from fresh registries that hold a cpuMHz provider and a
 * name provider.
 */
package com.vmware.pbm.resourcecatalog.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectInfo;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.ObjectPropertySetData;
import com.vmware.pbm.resourcecatalog.PropertyInstance;
import com.vmware.pbm.resourcecatalog.PropertyInstanceData;
import com.vmware.pbm.resourcecatalog.PropertyMetadata;
import com.vmware.pbm.resourcecatalog.provider.PropertyProvider;
import com.vmware.pbm.resourcecatalog.util.Utils;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourceCatalogImplTest {

   private static final String TYPE = "ResourcePool";
   private static final URI POOL_A = URI.create("moref://a/ResourcePool#vc");
   private static final URI POOL_B = URI.create("moref://b/ResourcePool#vc");

   private ObjectRegistryImpl objectRegistry;
   private PropertyRegistryImpl propertyRegistry;
   private ResourceCatalogImpl catalog;
   private PropertyProvider cpuProvider;
   private PropertyProvider nameProvider;

   /** A provider that answers one property for every object with the given value function. */
   private static PropertyProvider provider(String property, java.util.function.Function<URI, Object> value) {
      // The provider asserts that it is asked only for its own property, so a catalog that sent it
      // another provider's property name would fail the test.
      return (objects, properties) -> {
         Set<ObjectPropertySet> result = new HashSet<>();
         for (URI uri : objects) {
            Set<PropertyInstance<?>> props = new HashSet<>();
            for (String name : properties) {
               assertEquals(property, name);
               // The value is computed from the object's URI, so answers differ per pool.
               props.add(new PropertyInstanceData<Object>(name, value.apply(uri)));
            }
            result.add(new ObjectPropertySetData(uri, props));
         }
         return result;
      };
   }

   private static Set<ObjectInfo> registration(String property, Class<?> type) {
      Map<String, Class<?>> properties = new HashMap<>();
      properties.put(property, type);
      return Set.of(Utils.getObjectInfo(TYPE, properties));
   }

   @BeforeEach
   void setUp() {
      objectRegistry = new ObjectRegistryImpl();
      propertyRegistry = new PropertyRegistryImpl();
      catalog = new ResourceCatalogImpl(objectRegistry, propertyRegistry);
      // Keys on the URI authority: POOL_A has authority "a" and gets 100, and POOL_B gets 200. The
      // name provider returns the authority itself.
      cpuProvider = provider("cpuMHz", uri -> uri.getAuthority().equals("a") ? 100L : 200L);
      nameProvider = provider("name", URI::getAuthority);
      propertyRegistry.registerPropertyTypes(cpuProvider, registration("cpuMHz", Long.class));
      propertyRegistry.registerPropertyTypes(nameProvider, registration("name", String.class));
      // The enumerator ignores its argument and lists both pools for the one registered type.
      objectRegistry.registerObjectTypes(type -> Set.of(POOL_A, POOL_B), Set.of(TYPE));
   }

   /**
    * Collectors.toMap throws on a duplicate property name and on a null value, so either would
    * also fail a test.
    */
   private static Map<String, Object> values(ObjectPropertySet set) {
      return set.getProperty().stream()
            .collect(Collectors.toMap(PropertyInstance::getName, PropertyInstance::getValue));
   }

   private Set<String> propertyNames() {
      return catalog.enumerateProperties(TYPE).getProperty().stream()
            .map(PropertyMetadata::getName).collect(Collectors.toSet());
   }

   @Test
   void retrievePropertyMergesProvidersIntoOneSetPerObject() {
      Set<ObjectPropertySet> result =
            catalog.retrieveProperty(Set.of(POOL_A, POOL_B), Set.of("cpuMHz", "name"));

      // toMap throws if a pool appears in two sets, so this also checks that each object gets one
      // merged set rather than one set per provider.
      Map<URI, Map<String, Object>> byId = result.stream()
            .collect(Collectors.toMap(ObjectPropertySet::getId, ResourceCatalogImplTest::values));
      assertEquals(Map.of(POOL_A, Map.of("cpuMHz", 100L, "name", "a"),
                          POOL_B, Map.of("cpuMHz", 200L, "name", "b")), byId);
   }

   @Test
   void unregisteredPropertyIsRefused() {
      // No provider serves memoryMB; the exception reports the object type and the property name.
      InvalidArgumentException e = assertThrows(InvalidArgumentException.class,
            () -> catalog.retrieveProperty(Set.of(POOL_A), Set.of("memoryMB")));
      assertEquals(TYPE, e.getObject());
      assertEquals("memoryMB", e.getProperty());
   }

   @Test
   void enumerationsReportWhatWasRegistered() {
      assertEquals(Set.of(TYPE), catalog.enumerateType());
      assertEquals(Set.of(POOL_A, POOL_B), catalog.enumerateInstance(TYPE));
      assertEquals(Set.of("cpuMHz", "name"), propertyNames());
   }

   @Test
   void unregisteringAProviderRemovesWhatItRegistered() {
      propertyRegistry.unregisterPropertyTypes(cpuProvider, registration("cpuMHz", Long.class));

      assertEquals(Set.of("name"), propertyNames());
      assertThrows(InvalidArgumentException.class,
            () -> catalog.retrieveProperty(Set.of(POOL_A), Set.of("cpuMHz")));

      propertyRegistry.unregisterPropertyTypes(nameProvider, registration("name", String.class));
      // With the last provider gone, the type has no property metadata at all, and the catalog
      // answers null rather than an empty result.
      assertNull(catalog.enumerateProperties(TYPE));
   }

   @Test
   void aPropertyServedByTwoProvidersStaysUntilNeitherServesIt() {
      PropertyProvider otherCpuProvider = provider("cpuMHz", uri -> 300L);
      // A second provider for cpuMHz; the property must stay while either provider is registered.
      propertyRegistry.registerPropertyTypes(otherCpuProvider, registration("cpuMHz", Long.class));

      propertyRegistry.unregisterPropertyTypes(cpuProvider, registration("cpuMHz", Long.class));
      assertEquals(Set.of("cpuMHz", "name"), propertyNames());

      // cpuProvider is registered again, and then the other provider is unregistered with null
      // object infos. The null form still removes only what that provider served, so cpuMHz stays.
      propertyRegistry.registerPropertyTypes(cpuProvider, registration("cpuMHz", Long.class));
      propertyRegistry.unregisterPropertyTypes(otherCpuProvider, null);
      assertEquals(Set.of("cpuMHz", "name"), propertyNames());

      // With no cpuMHz provider left, only name remains.
      propertyRegistry.unregisterPropertyTypes(cpuProvider, null);
      assertEquals(Set.of("name"), propertyNames());
   }
}
