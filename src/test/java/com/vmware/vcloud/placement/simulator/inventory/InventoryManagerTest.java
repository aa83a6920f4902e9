/*
 * Loads the shared template and inventory XML files plus one scenario file into an
 * InventoryManager and checks the simulated cloud it builds, looking objects up by key in the
 * manager's instance map. One test checks the cloud as loaded; the other runs the scenario's
 * events first and checks what changed. The load helper must be called before get or all, because
 * both read the manager field it sets. Capacities are checked as sums over hosts and datastores.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.Host;
import com.vmware.vcloud.placement.simulator.impl.VmRuleGroup;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class InventoryManagerTest {

   /**
    * Replaced on every load call, so each test works on its own manager.
    */
   private InventoryManager manager;

   private CloudSimulator load(String scenario) {
      // The handler passed in returns null for every problem it is given.
      manager = new InventoryManager(problem -> null);
      // Arguments are the templates file, the inventory file and the scenario file, all under the
      // simulator-test folder.
      manager.setUp("simulator-test/templates.xml", "simulator-test/inventory.xml",
            "simulator-test/" + scenario);
      manager.load();
      manager.getCloudSimulator().setAuto(true);
      return manager.getCloudSimulator();
   }

   @SuppressWarnings("unchecked")
   private <T> T get(String key) {
      // A key that is not in the map gives null; a wrong type only fails with ClassCastException
      // where the caller assigns the result.
      return (T) manager.getInstanceMap().get(key);
   }

   private Set<Object> all(String... keys) {
      // Keys become the mapped objects, so comparisons use the objects' own equality; repeated
      // keys collapse, and an unknown key adds null.
      return Stream.of(keys).map(this::get).collect(Collectors.toSet());
   }

   @Test
   void buildsCloudFromTemplatesAndInventory() {
      CloudSimulator cloud = load("empty-scenario.xml");

      // Twelve keys: three datastores, three clusters and six hosts, which the count checks below
      // confirm.
      assertEquals(Set.of("ds-1", "ds-2", "bronze", "c-1", "c-2", "old", "c-1-h-1", "c-1-h-2",
            "c-2-h-1", "c-2-h-2", "old-o-1", "old-o-2"), manager.getInstanceMap().keySet());
      assertEquals(3, cloud.getNumClusters());
      assertEquals(6, cloud.getNumHosts());
      assertEquals(3, cloud.getNumDatastores());
      // 4 × 10000 + 2 × 4000 = 48000 MHz, summed over all six hosts.
      assertEquals(4 * 10000 + 2 * 4000, cloud.getTotalCapacity(ResourceType.CPU));
      // 4 × 16384 + 2 × 8192 = 81920 MB.
      assertEquals(4 * 16384 + 2 * 8192, cloud.getTotalCapacity(ResourceType.MEM));
      assertEquals(220000, cloud.getTotalCapacity(ResourceType.STORAGE));
      // The gold total (200000) and the ANY total (20000) add up to the 220000 storage total
      // above.
      assertEquals(200000, cloud.getTotalCapacityForProfile(ProfileType.STORAGE_PROFILE_GOLD));
      assertEquals(20000, cloud.getTotalCapacityForProfile(ProfileType.STORAGE_PROFILE_ANY));

      Cluster c1 = get("c-1");
      Cluster old = get("old");
      // Set.copyOf makes the check independent of the order getHosts returns.
      assertEquals(all("c-1-h-1", "c-1-h-2"), Set.copyOf(c1.getHosts()));
      assertEquals(all("old-o-1", "old-o-2"), Set.copyOf(old.getHosts()));
      assertEquals(8, old.getHardwareVersion());
      assertEquals(4, old.getMaxCpuNum());

      // cluster-level connection to ds-1, cRef/cIndex range to ds-2, plain ref to bronze
      assertEquals(all("c-1-h-1", "c-1-h-2", "c-2-h-1", "c-2-h-2"),
            Set.copyOf(((Datastore) get("ds-1")).getConnectedHosts()));
      assertEquals(all("c-1-h-2", "c-2-h-2"), Set.copyOf(((Datastore) get("ds-2")).getConnectedHosts()));
      assertEquals(all("old-o-1", "old-o-2"), Set.copyOf(((Datastore) get("bronze")).getConnectedHosts()));
      // The host side mirrors the datastore side: c-1-h-2 is in the host sets of both ds-1 and
      // ds-2.
      assertEquals(all("ds-1", "ds-2"), Set.copyOf(((Host) get("c-1-h-2")).getConnectedDatastores()));
      // Here the cluster's datastores are the union of what its two hosts see.
      assertEquals(all("ds-1", "ds-2"), Set.copyOf(c1.getDatastores()));
   }

   @Test
   void scenarioEventsChangeTheCloud() {
      CloudSimulator cloud = load("scenario.xml");
      // run plays the scenario's events on top of the loaded cloud.
      manager.run();

      assertEquals(AffinityPolarity.ANTI_AFFINITY, ((VmRuleGroup) get("g")).getAffinityRule().getPolarity());
      Cluster c1 = get("c-1");
      Cluster n = get("n");
      Host x = get("x");
      assertEquals(Set.of(c1, get("c-2"), n), Set.copyOf(cloud.getClusters().values()));
      // ds-2 and old have left the cloud, yet get still finds them below, so the instance map
      // keeps removed objects.
      assertEquals(all("ds-1", "bronze", "extra"), Set.copyOf(cloud.getDatastores().values()));
      // Three hosts in c-1, two in c-2 and two in n.
      assertEquals(7, cloud.getNumHosts());
      // y joined c-1 and c-2 under each cluster's name; the one of c-2 was removed by that name.
      assertEquals(all("c-1-h-2", "x", "c-1-y"), Set.copyOf(c1.getHosts()));
      // The removed host stays in the instance map but has no parent cluster.
      assertNull(((Host) get("c-2-y")).getParentCluster());
      assertEquals(all("n-h-1", "n-h-2"), Set.copyOf(n.getHosts()));
      assertSame(c1, x.getParentCluster());
      assertNull(((Host) get("c-1-h-1")).getParentCluster());
      assertEquals(8, c1.getHardwareVersion());
      // 10000 + 2 × 4000 + 2 × 10000 + 2 × 10000 = 58000 MHz over the seven remaining hosts.
      assertEquals(10000 + 2 * 4000 + 2 * 10000 + 2 * 10000, cloud.getTotalCapacity(ResourceType.CPU));
      // Total storage is still 220000 after ds-2 leaves and extra joins.
      assertEquals(220000, cloud.getTotalCapacity(ResourceType.STORAGE));

      assertEquals(all("c-1-h-2"), Set.copyOf(((Datastore) get("ds-1")).getConnectedHosts()));
      assertEquals(all("ds-1"), Set.copyOf(((Host) get("c-1-h-2")).getConnectedDatastores()));
      // Removing ds-2 clears the link on both sides: the datastore has no hosts and the host no
      // datastores.
      assertEquals(Set.of(), ((Host) get("c-2-h-2")).getConnectedDatastores());
      assertEquals(Set.of(), ((Datastore) get("ds-2")).getConnectedHosts());
      assertEquals(all("x"), Set.copyOf(((Datastore) get("bronze")).getConnectedHosts()));
      assertEquals(Set.of(), ((Host) get("old-o-1")).getConnectedDatastores());
      assertEquals(all("n-h-1", "n-h-2"), Set.copyOf(((Datastore) get("extra")).getConnectedHosts()));
   }
}
