/*
 * Tests the compute and storage resource-pool finders against the simulator inventory loaded from
 * the test XML files. `wire` gives both finders a shared catalog and registry, loads the inventory
 * through `SimMainImpl`, attaches a `ResourcePoolPropertyProvider`, picks the two clusters by CPU
 * size and deploys one VM onto the big one. `propose` offers both hubs to a finder for a
 * single-requirement subject. `assertKept` then checks that exactly the named hubs keep rank data
 * and every other hub shows up as rejected.
 */
package com.vmware.vcloud.placement.simulator.finders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.pbm.resourcecatalog.impl.ObjectRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.PropertyRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.ResourceCatalogImpl;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.api.PlacementProposalData;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.RejectedHub;
import com.vmware.vcloud.placement.api.ResourceRankMetric;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.api.SubjectProposalData;
import com.vmware.vcloud.placement.impl.HubFinderRegistryImpl;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirementData;
import com.vmware.vcloud.placement.requirements.HardwareVersionRequirementData;
import com.vmware.vcloud.placement.requirements.ProfileRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.SimMainImpl;
import com.vmware.vcloud.placement.simulator.impl.VM;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;
import com.vmware.vcloud.placement.simulator.resourcecatalog.provider.impl.ResourcePoolPropertyProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourcePoolFindersTest {

   private ResourcePoolComputeFinder compute;
   private ResourcePoolStorageFinder storage;
   /** c-1 or c-2: 20000 MHz, 32768 MB, version 10, 8 CPUs, 200000 MB gold; old: 8000, 16384, 8, 4, 20000 any. */
   private URI big;
   private URI old;

   @BeforeEach
   void wire() throws Exception {
      // The catalog and the provider get the same property registry, and both finders are built on
      // that catalog before `SimMainImpl` receives them.
      PropertyRegistryImpl registry = new PropertyRegistryImpl();
      ResourceCatalogImpl catalog = new ResourceCatalogImpl(new ObjectRegistryImpl(), registry);
      compute = new ResourcePoolComputeFinder(catalog);
      storage = new ResourcePoolStorageFinder(catalog);
      SimMainImpl sim = new SimMainImpl(problem -> null, new HubFinderRegistryImpl(), List.of(compute, storage));
      sim.setUp("simulator-test/templates.xml", "simulator-test/inventory.xml", "simulator-test/empty-scenario.xml");
      ResourcePoolPropertyProvider provider = new ResourcePoolPropertyProvider();
      provider.setSimMain(sim);
      provider.setPropertyRegistry(registry);

      CloudSimulator cloud = sim.getCloudSimulator();
      // Clusters are chosen by total CPU rather than by name: 20000 MHz picks a big cluster and
      // 8000 MHz the old one. If no cluster matches, `findFirst().get()` throws
      // `NoSuchElementException`.
      Cluster bigCluster = cloud.getClusters().values().stream()
            .filter(c -> c.getTotalCapacity(ResourceType.CPU) == 20000).findFirst().get();
      big = bigCluster.getUri();
      old = cloud.getClusters().values().stream()
            .filter(c -> c.getTotalCapacity(ResourceType.CPU) == 8000).findFirst().get().getUri();
      // This VM's 10000 MB disk on the big cluster is what the storage test later reads back as
      // reserved storage.
      VM vm = new VM();
      vm.setLimitCapacity(1500, 3072);
      vm.addVirtualDisk(new VirtualDisk(10000, ProfileType.STORAGE_PROFILE_ANY));
      cloud.deployVm(vm, bigCluster, null);
   }

   /**
    * Both hubs start with empty rank lists. After `proposeHubs`, the test reads which hubs stayed
    * in the rank map and which were moved to the rejected list. The subject URI is fixed because
    * each proposal carries one subject.
    */
   private SubjectProposal propose(PlacementHubFinder finder, Requirement<?> req) {
      Map<URI, List<HubRank>> ranks = new HashMap<>();
      ranks.put(big, new ArrayList<>());
      ranks.put(old, new ArrayList<>());
      SubjectProposal proposal = new SubjectProposalData(new PlacementSubjectData(
            URI.create("moref://vm-1/VirtualMachine#simvc"), PlacementSubjectType.VirtualMachine, List.of(req)), ranks);
      finder.proposeHubs(new PlacementProposalData(List.of(proposal), List.of()));
      return proposal;
   }

   /**
    * The expected rejected set is both hubs minus the kept ones. With kept = `big` it is `{old}`,
    * and with no kept hubs both must be rejected. The proposal is returned so callers can inspect
    * ranks.
    */
   private SubjectProposal assertKept(SubjectProposal proposal, URI... kept) {
      Set<URI> rejected = new HashSet<>(Set.of(big, old));
      rejected.removeAll(Set.of(kept));
      assertEquals(Set.of(kept), proposal.getRankData().keySet());
      assertEquals(rejected, proposal.getRejectedHubs().stream().map(RejectedHub::getHub).collect(Collectors.toSet()));
      return proposal;
   }

   private static CapacityRequirementData need(RequirementType type, long value) {
      return new CapacityRequirementData(type, value, true);
   }

   @Test
   void computeFinderKeepsHubsWithEnoughCpuMemoryCpusAndTheVersion() {
      // Each check uses one requirement that only the big cluster meets: 10000 MHz against old's
      // 8000, 20000 MB against 16384, 6 CPUs against 4, and version 10 against 8.
      assertKept(propose(compute, need(RequirementType.CpuMHzMin, 10000)), big);
      assertKept(propose(compute, need(RequirementType.MemoryMBMin, 20000)), big);
      assertKept(propose(compute, need(RequirementType.NumCpu, 6)), big);
      assertKept(propose(compute, new HardwareVersionRequirementData("10")), big);
      // 99999 MHz exceeds both clusters, yet as a non-mandatory requirement it rejects neither.
      SubjectProposal optional = assertKept(propose(compute,
            new CapacityRequirementData(RequirementType.CpuMHzMin, 99999, false)), big, old);
      // The compute rank for old is stored under the key "fabric-compute" and counts old's 2
      // hosts.
      assertEquals(2, optional.getHubRank(old, "fabric-compute").getNumTotalHosts());
      // A requirement this finder does not judge keeps every hub, still ranked by its hosts.
      SubjectProposal unjudged = assertKept(propose(compute, new DatastoreAffinityRequirementData(
            URI.create("moref://ds/Datastore#simvc"), AffinityType.STRONG_AFFINITY)), big, old);
      assertEquals(2, unjudged.getHubRank(old, "fabric-compute").getNumTotalHosts());
   }

   @Test
   void storageFinderKeepsHubsWithEnoughStorageOfTheProfile() {
      // 50000 MB fits only the big cluster; old has 20000 MB in total.
      SubjectProposal any = assertKept(propose(storage, need(RequirementType.StorageMB, 50000)), big);
      // The storage metric shows the 10000 MB disk deployed in `wire` against the 200000 MB total.
      ResourceRankMetric used = any.getHubRank(big, ResourcePoolStorageFinder.FN_STORAGE).getRankMetric("storage");
      assertEquals(10000, used.getReservedCapacity());
      assertEquals(200000, used.getTotalCapacity());

      String gold = ProfileType.STORAGE_PROFILE_GOLD.toString();
      // 1000 MB of gold fits big. 195000 MB exceeds big's 200000 - 10000 = 190000 MB still free,
      // so no hub is kept.
      assertKept(propose(storage, new ProfileRequirementData(RequirementType.StorageTier, 1000, gold, false)), big);
      assertKept(propose(storage, new ProfileRequirementData(RequirementType.StorageTier, 195000, gold, false)));
      // The profile must match: big offers only gold, so a 5000 MB "any" request keeps only old.
      assertKept(propose(storage, new ProfileRequirementData(RequirementType.StorageTier, 5000,
            ProfileType.STORAGE_PROFILE_ANY.toString(), false)), old);
      // a thin-provisioned (optional) request passes on any hub that has the profile
      assertKept(propose(storage, new ProfileRequirementData(RequirementType.StorageTier, 999999, gold, true)), big);
   }
}
