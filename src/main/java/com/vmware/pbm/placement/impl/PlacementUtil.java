/*
 * Static helpers that reshape placement data: they flatten catalog property sets into nested maps
 * keyed by object id and then property name, wrap a single hub URI in a set, and collect hub ids
 * from hub results.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.HubResult;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.PropertyInstance;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for the various placement engines
 */
public class PlacementUtil {


   /**
    * Builds one name-to-value map per object; if two instances share a name, the one met later in
    * iteration wins, and an object with a repeated id replaces the earlier map.
    */
   public static Map<URI, Map<String, Object>> convertToPropertyMap(Set<ObjectPropertySet> property) {
      Map<URI, Map<String, Object>> hubToPropertiesMap = new HashMap<URI, Map<String, Object>>();

      for(ObjectPropertySet obj: property) {
         Map<String, Object> properties = new HashMap<String, Object>();
         Set<PropertyInstance<?>> propertyInstances = obj.getProperty();

         for(PropertyInstance<?> propInst: propertyInstances) {
            properties.put(propInst.getName(), propInst.getValue());
         }
         hubToPropertiesMap.put(obj.getId(), properties);
      }

      return hubToPropertiesMap;

   }
   
   public static Set<URI> getHubSet(URI hub) {
      // Returns a mutable HashSet holding just this hub; a null hub gives a set that holds null.
      return new HashSet<URI>(Arrays.asList(hub));
   }
   
   public static Set<URI> getHubURIs(Set<HubResult> hubsPreferredData) {
      Set<URI> hubs = new HashSet<URI>();
      for(HubResult hubPreferredData: hubsPreferredData) {
         // Hub ids repeated across results collapse into one entry.
         hubs.add(hubPreferredData.getHubId());
      }
      return hubs;
   }
}
