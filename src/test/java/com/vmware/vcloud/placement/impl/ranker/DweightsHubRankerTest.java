/*
 * Checks DweightsHubRanker with default parameters on pools whose usage differs only in storage.
 * Less used pools must come first, with preference able to override that order. A hub lacking a
 * CPU metric must be refused.
 */
package com.vmware.vcloud.placement.impl.ranker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcloud.placement.api.HubPreference;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.ResourceRankMetric;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DweightsHubRankerTest {

   private static final URI RP1 = URI.create("moref://rp1/ResourcePool#vc");
   private static final URI RP2 = URI.create("moref://rp2/ResourcePool#vc");
   private static final URI RP3 = URI.create("moref://rp3/ResourcePool#vc");

   /** A rank with CPU and memory metrics and the given reserved storage of 10000 MB. */
   private static HubRank rank(long storageReserved, HubPreference preference, String... metrics) {
      // Each metric added by name reserves 1000 of 10000, and the storage metric reserves the
      // given amount of 10000, so 2000 means 20% used.
      HubRank rank = new HubRank(null);
      rank.setPreference(preference);
      for (String metric : metrics) {
         rank.getRankMetrics().add(new ResourceRankMetric(metric, 1000, 10000));
      }
      rank.getRankMetrics().add(new ResourceRankMetric("storage", storageReserved, 10000));
      return rank;
   }

   private static List<URI> rank(Map<URI, List<HubRank>> hubs) {
      // There are no existing assignments, and the subject is a bare VirtualMachine with no
      // requirements, so only the hub ranks drive the order.
      return new DweightsHubRanker(new DweightsRankingParameters(), null).rankHubs(Map.of(),
            new PlacementSubjectData(URI.create("vm"), PlacementSubjectType.VirtualMachine, List.of()), hubs);
   }

   /** Ranks RP1, RP2 and RP3, 20%, 50% and 80% storage used, with the given preferences. */
   private static List<URI> rank(HubPreference... preferences) {
      Map<URI, List<HubRank>> hubs = new LinkedHashMap<>();
      // The pools go in as RP3, RP2, RP1, the reverse of the expected neutral result, so that
      // result must come from ranking rather than insertion order.
      hubs.put(RP3, List.of(rank(8000, preferences[2], "cpu", "memory")));
      hubs.put(RP2, List.of(rank(5000, preferences[1], "cpu", "memory")));
      hubs.put(RP1, List.of(rank(2000, preferences[0], "cpu", "memory")));
      return rank(hubs);
   }

   @Test
   void ranksLessUsedHubsFirstWithPreferredAheadAndAvoidedLast() {
      HubPreference n = HubPreference.NEUTRAL;
      assertEquals(List.of(RP1, RP2, RP3), rank(n, n, n));
      // RP1 is avoided and RP3 preferred, which fully reverses the usage order.
      assertEquals(List.of(RP3, RP2, RP1), rank(HubPreference.AVOID_HUB, n, HubPreference.PREFER_HUB));
   }

   @Test
   void refusesAHubWithoutACpuMetric() {
      // The hub has only memory and storage metrics.
      assertThrows(IllegalArgumentException.class,
            () -> rank(Map.of(RP1, List.of(rank(2000, HubPreference.NEUTRAL, "memory")))));
   }
}
