/*
 * Builds a SimMainImpl from the same templates and inventory with the empty scenario, deploys one
 * VM on a cluster, and reads thirteen properties of that cluster's pool through a
 * ResourceCatalogImpl. The provider and the catalog share one PropertyRegistryImpl, so catalog
 * lookups for these names reach the provider. Expected free values are the totals minus the VM's
 * limits and disk. The end of the test calls the provider directly with an unknown name and with a
 * pool URI that matches no cluster.
 */
package com.vmware.vcloud.placement.simulator.resourcecatalog.provider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.pbm.placement.impl.PlacementUtil;
import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.impl.ObjectRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.PropertyRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.ResourceCatalogImpl;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.placement.impl.HubFinderRegistryImpl;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.SimMainImpl;
import com.vmware.vcloud.placement.simulator.impl.VM;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ResourcePoolPropertyProviderTest {

   @Test
   void answersEveryRegisteredPropertyThroughTheCatalog() throws Exception {
      SimMainImpl sim = new SimMainImpl(problem -> null, new HubFinderRegistryImpl(), List.of());
      // No separate load call follows; the clusters are read straight after setUp.
      sim.setUp("simulator-test/templates.xml", "simulator-test/inventory.xml", "simulator-test/empty-scenario.xml");
      CloudSimulator cloud = sim.getCloudSimulator();
      // c-1 and c-2 alike: two 10000 MHz hosts, one sees ds-1, the other ds-1 and ds-2 (gold)
      Cluster c = cloud.getClusters().values().stream()
            .filter(cl -> cl.getTotalCapacity(ResourceType.CPU) == 20000).findFirst().get();
      VM vm = new VM();
      // The expected values below subtract 1500 from CPU and 3072 from memory.
      vm.setLimitCapacity(1500, 3072);
      // Although the disk asks for the ANY profile, its 10000 MB is taken from the gold tier, as
      // storageTier shows below.
      vm.addVirtualDisk(new VirtualDisk(10000, ProfileType.STORAGE_PROFILE_ANY));
      cloud.deployVm(vm, c, null);

      PropertyRegistryImpl registry = new PropertyRegistryImpl();
      ResourcePoolPropertyProvider provider = new ResourcePoolPropertyProvider();
      provider.setPropertyRegistry(registry);
      provider.setSimMain(sim);
      ResourceCatalogImpl catalog = new ResourceCatalogImpl(new ObjectRegistryImpl(), registry);
      Set<String> names = Set.of("name", "memoryMB", "memoryTotalMB", "maxNumCpu", "cpuMHz", "cpuTotalMHz",
            "storageMB", "storageTotalMB", "storageTier", "hardwareVersion", "datastore",
            "resourcePoolConfigStatus", "numHosts");
      Map<String, Object> props = PlacementUtil.convertToPropertyMap(
            catalog.retrieveProperty(Set.of(c.getUri()), names)).get(c.getUri());

      assertEquals(names, props.keySet());
      assertEquals("hub", props.get("name"));
      // Values come back as Long, so the expected values need the L suffix; assertEquals on boxed
      // values fails when an Integer is compared with a Long. Here 32768 − 3072 = 29696.
      assertEquals(32768L - 3072, props.get("memoryMB"));
      assertEquals(32768L, props.get("memoryTotalMB"));
      // The cast is needed because maxNumCpu is a Short.
      assertEquals((short) 8, props.get("maxNumCpu"));
      // 20000 − 1500 = 18500 MHz free.
      assertEquals(20000L - 1500, props.get("cpuMHz"));
      assertEquals(20000L, props.get("cpuTotalMHz"));
      assertEquals(200000L - 10000, props.get("storageMB"));
      assertEquals(200000L, props.get("storageTotalMB"));
      // Only the gold tier is listed, with 200000 − 10000 = 190000 MB free.
      assertEquals(List.of(new Pair<>("STORAGE_PROFILE_GOLD", 190000L)),
            new ArrayList<>((Collection<?>) props.get("storageTier")));
      assertEquals(List.of("10"), new ArrayList<>((Collection<?>) props.get("hardwareVersion")));
      // The expected set holds the URIs of every gold datastore in the cloud, not only the ones
      // this cluster sees.
      assertEquals(cloud.getDatastores().values().stream()
            .filter(ds -> ds.getProfile() == ProfileType.STORAGE_PROFILE_GOLD).map(Datastore::getUri)
            .collect(Collectors.toSet()), Set.copyOf((Collection<?>) props.get("datastore")));
      assertEquals("GREEN", props.get("resourcePoolConfigStatus"));
      assertEquals(2L, props.get("numHosts"));

      // An unknown name is refused; a pool with no cluster behind it reports no values.
      assertThrows(InvalidArgumentException.class, () -> provider.retrieveProperty(Set.of(c.getUri()), Set.of("unknown")));
      // No cluster has this URI.
      URI gone = URI.create("moref://gone/ResourcePool#simvc");
      assertEquals(Map.of(), PlacementUtil.convertToPropertyMap(provider.retrieveProperty(Set.of(gone), names)).get(gone));
   }
}
