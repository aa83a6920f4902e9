/*
 * Checks MaxMinHubRanker against a real catalog whose provider reads per-pool property maps.
 * Settings come from system properties through SystemPropertiesConfigurationService. The tests
 * vary free storage, storage tier, preference, existing assignments, affinity, config status and
 * CPU headroom, then check the resulting hub order. If required catalog properties are missing,
 * the ranker must return the given order.
 */
package com.vmware.vcloud.placement.impl.ranker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.pbm.placement.PlacementHubRequirementData;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.ObjectPropertySetData;
import com.vmware.pbm.resourcecatalog.PropertyInstance;
import com.vmware.pbm.resourcecatalog.PropertyInstanceData;
import com.vmware.pbm.resourcecatalog.impl.ObjectRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.PropertyRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.ResourceCatalogImpl;
import com.vmware.pbm.resourcecatalog.util.Utils;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.common.cell.configuration.SystemPropertiesConfigurationService;
import com.vmware.vcloud.placement.api.HubPreference;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectAssignmentData;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.ProfileRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MaxMinHubRankerTest {

   private static final URI RP1 = URI.create("moref://rp1/ResourcePool#vc");
   private static final URI RP2 = URI.create("moref://rp2/ResourcePool#vc");
   private static final URI RP3 = URI.create("moref://rp3/ResourcePool#vc");
   private static final String CPU_HEAD_ROOM = MaxMinRankingParameters.CFG_KEY_CPU_HEAD_ROOM;

   /** Free capacities: equal CPU and memory; RP1 has the most storage, RP2 the most gold tier. */
   private static Map<URI, Map<String, Object>> pools() {
      Map<URI, Map<String, Object>> pools = new HashMap<>();
      // Each row is {storageMB, free gold tier} for RP1, RP2 and RP3: 30000/5000, 20000/10000 and
      // 10000/1000.
      long[][] storage = { { 30000, 5000 }, { 20000, 10000 }, { 10000, 1000 } };
      List<URI> hubs = List.of(RP1, RP2, RP3);
      for (int i = 0; i < 3; i++) {
         // Each pool gets a mutable HashMap so tests can change status, add cpuTotalMHz or remove
         // properties.
         pools.put(hubs.get(i), new HashMap<>(Map.of("cpuMHz", 50000L, "memoryMB", 50000L,
               "storageMB", storage[i][0], "storageTier", List.of(new Pair<>("gold", storage[i][1])),
               "resourcePoolConfigStatus", "GREEN")));
      }
      return pools;
   }

   /** Ranks over a real catalog whose provider answers the given pool properties. */
   private static List<URI> rank(Map<URI, Map<String, Object>> pools, PlacementSubject subject,
         Map<URI, List<HubRank>> hubs, Map<PlacementSubject, SubjectAssignment> assignments) {
      Map<String, Class<?>> names = new HashMap<>();
      // Every key found in any pool is registered as an Object-typed ResourcePool property. A pool
      // without a key answers null for it.
      pools.values().forEach(props -> props.keySet().forEach(name -> names.put(name, Object.class)));
      PropertyRegistryImpl registry = new PropertyRegistryImpl();
      registry.registerPropertyTypes((objects, properties) -> {
         Set<ObjectPropertySet> result = new HashSet<>();
         for (URI pool : objects) {
            Set<PropertyInstance<?>> values = new HashSet<>();
            for (String name : properties) {
               values.add(new PropertyInstanceData<Object>(name, pools.get(pool).get(name)));
            }
            result.add(new ObjectPropertySetData(pool, values));
         }
         return result;
      }, Set.of(Utils.getObjectInfo("ResourcePool", names)));
      // Every constructor argument is null. The expected orders show the defaults, such as the 20%
      // CPU headroom.
      MaxMinRankingParameters params =
            new MaxMinRankingParameters(null, null, null, null, null, null, null, null, null);
      return new MaxMinHubRanker(new ResourceCatalogImpl(new ObjectRegistryImpl(), registry), params,
            new SystemPropertiesConfigurationService()).rankHubs(assignments, subject, hubs);
   }

   private static PlacementSubject subject(Requirement<?> storage, Requirement<?>... more) {
      // CPU and memory needs are fixed at 1000 each, so only the storage requirement and any extra
      // requirements vary between subjects.
      List<Requirement<?>> requirements = new ArrayList<>(List.of(
            new CapacityRequirementData(RequirementType.CpuMHzConfig, 1000, true),
            new CapacityRequirementData(RequirementType.MemoryMBConfig, 1000, true), storage));
      requirements.addAll(List.of(more));
      return new PlacementSubjectData(URI.create("vm"), PlacementSubjectType.VirtualMachine, requirements);
   }

   private static PlacementSubject plainSubject() {
      return subject(new CapacityRequirementData(RequirementType.StorageMB, 1000, true));
   }

   /** Candidates in the order RP3, RP2, RP1, with a PREFER_HUB rank for the given hubs. */
   private static Map<URI, List<HubRank>> hubs(URI... preferred) {
      // Candidates arrive as RP3, RP2, RP1, so the fallback order in the last test is
      // distinguishable from any capacity order.
      Map<URI, List<HubRank>> hubs = new LinkedHashMap<>();
      for (URI hub : List.of(RP3, RP2, RP1)) {
         HubRank rank = new HubRank(null);
         if (List.of(preferred).contains(hub)) {
            rank.setPreference(HubPreference.PREFER_HUB);
         }
         hubs.put(hub, new ArrayList<>(List.of(rank)));
      }
      return hubs;
   }

   @Test
   void ranksMoreFreeCapacityFirstWithPreferredHubsAhead() {
      // CPU and memory are equal, so storageMB decides the order: 30000, 20000, 10000.
      assertEquals(List.of(RP1, RP2, RP3), rank(pools(), plainSubject(), hubs(), Map.of()));
      // A storage tier requirement ranks by that tier's free capacity instead of storageMB.
      assertEquals(List.of(RP2, RP1, RP3), rank(pools(),
            subject(new ProfileRequirementData(RequirementType.StorageTier, 1000, "gold", false)),
            hubs(), Map.of()));

      // Preferred RP3 moves to the front, and the rest keep their storage order.
      assertEquals(List.of(RP3, RP1, RP2), rank(pools(), plainSubject(), hubs(RP3), Map.of()));
      PlacementSubject other = new PlacementSubjectData(URI.create("other"), PlacementSubjectType.VirtualMachine, List.of());
      // Another subject already assigned to RP2 lifts RP2 to the front, like a preference.
      assertEquals(List.of(RP2, RP1, RP3), rank(pools(), plainSubject(), hubs(),
            Map.of(other, new SubjectAssignmentData(other.getId(), other.getId(), RP2, List.of()))));
      // A resource pool affinity requirement replaces the other sources of preference.
      PlacementSubject affine = subject(new CapacityRequirementData(RequirementType.StorageMB, 1000, true),
            new PlacementHubRequirementData(RequirementType.ResourcePoolAffinity, RP3, AffinityType.WEAK_AFFINITY));
      // WEAK_AFFINITY to RP3 wins over the PREFER_HUB rank on RP2. RP3 leads, and RP1 and RP2
      // follow by storage.
      assertEquals(List.of(RP3, RP1, RP2), rank(pools(), affine, hubs(RP2), Map.of()));
   }

   @Test
   void ranksNonGreenHubsLastAndHubsShortOfHeadroomAfterTheOthers() {
      Map<URI, Map<String, Object>> pools = pools();
      pools.get(RP1).put("resourcePoolConfigStatus", "YELLOW");
      // 50000 MHz free of 1000000 is below the default 20% CPU headroom.
      pools.get(RP2).put("cpuTotalMHz", 1000000L);
      // RP3 comes first, and RP2 follows it because it is short of headroom. RP1 is last because
      // its status is not GREEN, even though it has the most storage.
      assertEquals(List.of(RP3, RP2, RP1), rank(pools, plainSubject(), hubs(), Map.of()));

      // The ranker reloads its settings from the configuration service on every call.
      System.setProperty(CPU_HEAD_ROOM, "0.01");
      try {
         assertEquals(List.of(RP2, RP3, RP1), rank(pools, plainSubject(), hubs(), Map.of()));
      } finally {
         System.clearProperty(CPU_HEAD_ROOM);
      }
   }

   @Test
   void returnsTheGivenOrderWhenTheCatalogLacksRequiredProperties() {
      Map<URI, Map<String, Object>> pools = pools();
      // A plain subject has no tier requirement, yet the missing storageTier property still makes
      // the ranker fall back to the input order.
      pools.values().forEach(props -> props.remove("storageTier"));

      assertEquals(List.of(RP3, RP2, RP1), rank(pools, plainSubject(), hubs(), Map.of()));
   }
}
