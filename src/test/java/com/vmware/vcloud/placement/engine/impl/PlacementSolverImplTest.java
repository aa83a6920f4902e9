/*
 * Drives the placement solver through a Spring context built from the module's contexts. Two
 * resource-pool finders and one property provider are registered, and the provider answers hub
 * properties from the pools map. Each test sets pool capacities, solves for virtual machines with
 * CPU, memory and storage needs, and checks the chosen hubs or the error code. The tests cover
 * host affinity and anti-affinity rules, the older solver interface, and extensions registered for
 * the calculate-solution phase, including answers the validator refuses.
 */
package com.vmware.vcloud.placement.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.pbm.placement.ModuleContext;
import com.vmware.pbm.placement.PlacementException;
import com.vmware.pbm.placement.PlacementException.ErrorCode;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.ObjectPropertySetData;
import com.vmware.pbm.resourcecatalog.PropertyInstance;
import com.vmware.pbm.resourcecatalog.PropertyInstanceData;
import com.vmware.pbm.resourcecatalog.PropertyRegistry;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.pbm.resourcecatalog.util.Utils;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.common.extensibility.dao.ExtensibilityDao;
import com.vmware.vcloud.common.extensibility.model.VmExtensibilityPhase;
import com.vmware.vcloud.extensibility.platform.ObjectFactory;
import com.vmware.vcloud.extensibility.platform.PlacementProposalType;
import com.vmware.vcloud.extensibility.platform.StorageFabricDataType;
import com.vmware.vcloud.extensibility.platform.SubjectHubAssignmentType;
import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.AffinityScopeType;
import com.vmware.vcloud.placement.api.HubFinderRegistry;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.engine.api.PlacementProblemData;
import com.vmware.vcloud.placement.impl.AffinityRuleData;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.simulator.finders.ResourcePoolComputeFinder;
import com.vmware.vcloud.placement.simulator.finders.ResourcePoolStorageFinder;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class PlacementSolverImplTest {

   /**
    * Three resource-pool hubs; each one's authority, such as rp-a, becomes its pool's name
    * property.
    */
   private static final URI A = URI.create("moref://rp-a/ResourcePool#vc");
   private static final URI B = URI.create("moref://rp-b/ResourcePool#vc");
   private static final URI C = URI.create("moref://rp-c/ResourcePool#vc");
   private static final URI VM1 = URI.create("vm1"), VM2 = URI.create("vm2"), VM3 = URI.create("vm3");

   /** Hub properties as the finders and the ranker read them, per hub. */
   private final Map<URI, Map<String, Object>> pools = new HashMap<>();
   private static final String DS = "moref://ds-1/Datastore#vc";
   /**
    * JUnit Jupiter creates a new test instance per method by default, so this field and pools
    * start fresh in each test. One test sets the field to a reference that the extension then
    * returns.
    */
   private String datastore = DS;
   private ClassPathXmlApplicationContext context;
   private PlacementSolverImpl solver;

   @BeforeEach
   void wire() {
      // Each test builds a new context here, so registered finders, providers and extensions start
      // from nothing.
      context = new ClassPathXmlApplicationContext(new ModuleContext().contexts());
      ResourceCatalog catalog = context.getBean("resourceCatalog", ResourceCatalog.class);
      HubFinderRegistry finders = context.getBean("hubFinderRegistry", HubFinderRegistry.class);
      finders.registerHubFinder(new ResourcePoolComputeFinder(catalog));
      finders.registerHubFinder(new ResourcePoolStorageFinder(catalog));
      // The provider answers the names a pool carries.
      Map<String, Class<?>> types = new HashMap<>();
      // Calling pool here also stores an all-zero entry for A in pools. Tests overwrite that entry
      // with their own pool(A, ...) call. Only the key names are used, and each is registered with
      // type Object.
      pool(A, 0, 0, 0).keySet().forEach(name -> types.put(name, Object.class));
      context.getBean("propertyRegistry", PropertyRegistry.class).registerPropertyTypes((hubs, names) -> {
         Set<ObjectPropertySet> result = new HashSet<>();
         for (URI hub : hubs) {
            Set<PropertyInstance<?>> values = new HashSet<>();
            // Reads straight from the pools map at query time, so a change made after
            // registration, like the YELLOW status below, is seen when solving. Every hub asked
            // for must already have an entry.
            names.forEach(name -> values.add(new PropertyInstanceData<Object>(name, pools.get(hub).get(name))));
            result.add(new ObjectPropertySetData(hub, values));
         }
         return result;
      }, Set.of(Utils.getObjectInfo("ResourcePool", types)));
      solver = context.getBean("placementSolver", PlacementSolverImpl.class);
   }

   @AfterEach
   void close() {
      context.close();
   }

   /**
    * Each capacity equals its total, so every pool starts unused. cpuMHz is 20000 everywhere,
    * while each VM asks for 100, so CPU never decides an outcome here.
    */
   private Map<String, Object> pool(URI hub, long memoryMB, long storageMB, long hosts) {
      // Map.of takes at most ten pairs, and this call uses all ten, so the rest is added with
      // putAll. The HashMap copy lets callers change values afterwards.
      Map<String, Object> p = new HashMap<>(Map.of("name", hub.getAuthority(), "cpuMHz", 20000L,
            "cpuTotalMHz", 20000L, "memoryMB", memoryMB, "memoryTotalMB", memoryMB, "storageMB", storageMB,
            "storageTotalMB", storageMB, "numHosts", hosts, "maxNumCpu", (short) 8,
            "resourcePoolConfigStatus", "GREEN"));
      // The gold tier carries the same amount as storageMB, and every pool offers vmx-19 and the
      // one datastore DS.
      p.putAll(Map.of("storageTier", List.of(new Pair<>("gold", storageMB)), "hardwareVersion", List.of("vmx-19"),
            "datastore", List.of(URI.create(DS))));
      // Replaces any earlier entry for the hub, which also resets a changed status to GREEN.
      pools.put(hub, p);
      return p;
   }

   private static List<Requirement<?>> needs(long memoryMB, long storageMB) {
      // The CPU minimum is fixed at 100 MHz, far below every pool's 20000.
      return List.of(new CapacityRequirementData(RequirementType.CpuMHzMin, 100, true),
            new CapacityRequirementData(RequirementType.MemoryMBMin, memoryMB, true),
            new CapacityRequirementData(RequirementType.StorageMB, storageMB, true));
   }

   private static PlacementSubject vm(URI id, long memoryMB, long storageMB) {
      return new PlacementSubjectData(id, PlacementSubjectType.VirtualMachine, needs(memoryMB, storageMB));
   }

   /**
    * Rules are host-scoped. placed maps subjects outside the problem to the hubs they already
    * occupy, and null means there are none.
    */
   private static AffinityRule rule(AffinityPolarity polarity, Map<URI, URI> placed, URI... subjects) {
      return new AffinityRuleData(AffinityScopeType.HOST, polarity, Arrays.asList(subjects), placed);
   }

   /** Solves and returns subject id to hub. */
   private Map<URI, URI> solve(List<PlacementSubject> subjects, List<AffinityRule> rules, URI... hubs) {
      // Collectors.toMap throws on a duplicate subject, so a subject assigned twice would fail the
      // test.
      return solver.solve(new PlacementProblemData(subjects, rules, Arrays.asList(hubs))).getAssignments()
            .values().stream().collect(Collectors.toMap(a -> a.getSubject(), a -> a.getHub()));
   }

   private ErrorCode failure(List<PlacementSubject> subjects, List<AffinityRule> rules, URI... hubs) {
      return assertThrows(PlacementException.class, () -> solve(subjects, rules, hubs)).getErrorCode();
   }

   /**
    * Registers an extension that answers each subject with the hub chosen from (current hub, ranked
    * hubs), on the datastore of the field; a null choice leaves the subject without a hub.
    */
   private void extension(BiFunction<String, List<String>, String> choice) {
      // Registered for the calculate-solution phase with order value 1.
      context.getBean(ExtensibilityDao.class).register(VmExtensibilityPhase.Placement.CALCULATE_SOLUTION, 1,
            (PlacementProposalType request) -> {
               ObjectFactory factory = new ObjectFactory();
               PlacementProposalType answer = factory.createPlacementProposalType();
               // The subject proposals and their rank data are copied over unchanged; only the
               // proposed solution is built anew.
               answer.getSubjectProposal().addAll(request.getSubjectProposal());
               answer.setProposedSolution(factory.createProposedSolutionType());
               for (SubjectHubAssignmentType current : request.getProposedSolution().getSubjectHubAssignment()) {
                  // The ranked hubs are the hub URIs in the rank data of that subject's proposal,
                  // in the order given; the list may be empty.
                  List<String> ranked = request.getSubjectProposal().stream()
                        .filter(sp -> sp.getSubjectId().equals(current.getSubjectId()))
                        .flatMap(sp -> sp.getRankData().stream()).map(r -> r.getHubUri())
                        .collect(Collectors.toList());
                  SubjectHubAssignmentType assignment = factory.createSubjectHubAssignmentType();
                  assignment.setSubjectId(current.getSubjectId());
                  assignment.setHubUri(choice.apply(current.getHubUri(), ranked));
                  // Only a subject that was given a hub gets a storage assignment. Its container
                  // reference is the datastore field, which is DS unless a test changed it.
                  if (assignment.getHubUri() != null) {
                     StorageFabricDataType storage = factory.createStorageFabricDataType();
                     storage.setStorageContainer(factory.createStorageContainer());
                     storage.getStorageContainer().setValRef(datastore);
                     storage.setSubjectType(PlacementSubjectType.VirtualMachine.name());
                     assignment.setStorageAssignment(storage);
                  }
                  answer.getProposedSolution().getSubjectHubAssignment().add(assignment);
               }
               return answer;
            });
   }

   @Test
   void placesEachSubjectOnAHubThatMeetsItsNeeds() {
      // VM1 asks for 2000 MB of memory, and A has only 1000. VM2 asks for 500 MB of storage, and B
      // has only 50.
      pool(A, 1000, 10000, 2);
      pool(B, 8000, 50, 2);
      // VM1 needs B's memory, VM2 needs A's storage.
      assertEquals(Map.of(VM1, B, VM2, A), solve(List.of(vm(VM1, 2000, 10), vm(VM2, 500, 500)), null, A, B));
   }

   @Test
   void hostAffinityGroupSharesOneHubOrFails() {
      // Only A fits VM2; the ranker would send VM1 elsewhere, since A is not GREEN.
      pool(A, 4500, 10000, 2).put("resourcePoolConfigStatus", "YELLOW");
      // B and C each have 3000 MB, below VM2's 4000. A's 4500 MB holds both members together: 100
      // + 4000 = 4100.
      pool(B, 3000, 10000, 2);
      pool(C, 3000, 10000, 2);
      List<PlacementSubject> group = List.of(vm(VM1, 100, 10), vm(VM2, 4000, 10));
      // The rule also names a subject outside the problem, which is ignored.
      AffinityRule affinity = rule(AffinityPolarity.AFFINITY, null, VM1, VM2, URI.create("elsewhere"));
      assertEquals(Map.of(VM1, A, VM2, A), solve(group, List.of(affinity), A, B, C));

      // No hub serves both members.
      List<PlacementSubject> apart = List.of(vm(VM1, 3500, 10), vm(VM2, 500, 20000));
      // Recreating A resets it to GREEN. VM1's 3500 MB of memory fits only A, since B has 1000.
      // VM2's 20000 MB of storage fits only B, since A has 100.
      pool(A, 4500, 100, 2);
      pool(B, 1000, 30000, 2);
      // The same three-name rule is reused, and its outside subject still does not matter.
      assertEquals(ErrorCode.UNABLE_TO_ENFORCE_HOST_AFFINITY_RULES, failure(apart, List.of(affinity), A, B));

      // Nor all three, when the third member fits only a hub of its own.
      List<PlacementSubject> three = List.of(vm(VM1, 3500, 10), vm(VM2, 500, 20000), vm(VM3, 2000, 5000));
      // VM3 needs 2000 MB of memory and 5000 MB of storage. A lacks the storage and B lacks the
      // memory, so only C, still 3000 and 10000 from above, fits.
      AffinityRule all = rule(AffinityPolarity.AFFINITY, null, VM1, VM2, VM3);
      assertEquals(ErrorCode.UNABLE_TO_ENFORCE_HOST_AFFINITY_RULES, failure(three, List.of(all), A, B, C));
   }

   @Test
   void hostAntiAffinityNeedsAHostPerSubject() {
      // There are three hosts in all, one on A and two on B. Each anti-affine VM takes a host of
      // its own, so A gets exactly one VM.
      pool(A, 8000, 10000, 1);
      pool(B, 8000, 10000, 2);
      List<PlacementSubject> three = List.of(vm(VM1, 100, 10), vm(VM2, 100, 10), vm(VM3, 100, 10));
      Map<URI, URI> hubs = solve(three, List.of(rule(AffinityPolarity.ANTI_AFFINITY, null, VM1, VM2, VM3)), A, B);
      assertEquals(Set.of(VM1, VM2, VM3), hubs.keySet());
      assertEquals(1, hubs.values().stream().filter(A::equals).count());

      // A member already deployed on B takes one of B's hosts.
      AffinityRule withDeployed = rule(AffinityPolarity.ANTI_AFFINITY, Map.of(URI.create("deployed"), B),
            VM1, VM2, VM3);
      // The deployed member uses one of B's two hosts, which leaves two free hosts for three VMs.
      assertEquals(ErrorCode.UNABLE_TO_ENFORCE_HOST_ANTI_AFFINITY_RULES, failure(three, List.of(withDeployed), A, B));
   }

   @Test
   void missingOrUnfitHubsFailWithTheirCodes() {
      pool(A, 1000, 10000, 2);
      pool(B, 2000, 10000, 2);
      // No hubs are given at all.
      assertEquals(ErrorCode.NO_HUBS_AVAILABLE_FOR_PLACEMENT, failure(List.of(vm(VM1, 100, 10)), null));

      // 5000 MB exceeds both A's 1000 and B's 2000, so both hubs are rejected and reported.
      PlacementException alone = assertThrows(PlacementException.class,
            () -> solve(List.of(vm(VM1, 5000, 10)), null, A, B));
      assertEquals(ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION, alone.getErrorCode());
      assertEquals(2, alone.getRejectedHubs().size());
      // With a second subject the error waits for the extension stage and is then rethrown.
      assertEquals(ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION,
            failure(List.of(vm(VM1, 100, 10), vm(VM2, 5000, 10)), null, A, B));
   }

   @Test
   void olderSolverInterfaceAssignsEverySubject() {
      pool(A, 1000, 10000, 2);
      pool(B, 8000, 50, 2);
      // Uses the same needs as the first test, but through the older subject type with string ids
      // and a set of hubs, and gets the same answer: vm1 on B and vm2 on A.
      Set<com.vmware.pbm.placement.PlacementSubject> subjects = Set.of(
            new com.vmware.pbm.placement.PlacementSubjectData(
                  com.vmware.pbm.placement.PlacementSubjectType.VirtualMachine, "vm1", needs(2000, 10)),
            new com.vmware.pbm.placement.PlacementSubjectData(
                  com.vmware.pbm.placement.PlacementSubjectType.VirtualMachine, "vm2", needs(500, 500)));
      Map<String, URI> hubs = solver.solve(Set.of(A, B), subjects).getSubjectAssignment().stream()
            .collect(Collectors.toMap(a -> a.getSubject().getId(), a -> a.getHub()));
      assertEquals(Map.of("vm1", B, "vm2", A), hubs);
   }

   @Test
   void extensionMayMoveSubjectsToOtherRankedHubs() {
      // The ranker prefers A, which has more memory.
      pool(A, 8000, 10000, 2);
      pool(B, 4000, 10000, 2);
      List<PlacementSubject> pair = List.of(vm(VM1, 100, 10), vm(VM2, 100, 10));
      // With no extension registered, both VMs go to A.
      assertEquals(Map.of(VM1, A, VM2, A), solve(pair, null, A, B));

      // Picks the first ranked hub that differs from the current one; get() assumes there is such
      // a hub.
      extension((current, ranked) -> ranked.stream().filter(h -> !h.equals(current)).findFirst().get());
      assertEquals(Map.of(VM1, B, VM2, B), solve(pair, null, A, B));
      // A single subject without storage requirement is only validated; extensions are skipped.
      assertEquals(Map.of(VM3, A), solve(List.of(vm(VM3, 100, 10)), null, A, B));
   }

   @Test
   void extensionEchoingTheProposedSolutionGetsTheEngineAnswer() {
      pool(A, 8000, 10000, 2);
      pool(B, 4000, 10000, 2);
      // Returning the request unchanged leaves the engine's own proposal in place.
      context.getBean(ExtensibilityDao.class).register(VmExtensibilityPhase.Placement.CALCULATE_SOLUTION, 1,
            (PlacementProposalType request) -> request);
      assertEquals(Map.of(VM1, A, VM2, A), solve(List.of(vm(VM1, 100, 10), vm(VM2, 100, 10)), null, A, B));
   }

   @Test
   void validatorRefusesAnswersOutsideTheRequest() {
      pool(A, 8000, 10000, 2);
      pool(B, 8000, 10000, 2);
      // A datastore reference that was never offered, together with hub C, which is not among the
      // hubs given, so the answer breaks two rules at once.
      datastore = "urn:nowhere";
      extension((current, ranked) -> C.toString());
      // The validation failure arrives as the cause of an internal server error, and its message
      // lists both problems.
      String refused = assertThrows(InternalServerErrorException.class,
            () -> solve(List.of(vm(VM1, 100, 10), vm(VM2, 100, 10)), null, A, B)).getCause().getMessage();
      assertTrue(refused.contains("not present in proposals rank data list: " + C), refused);
      assertTrue(refused.contains("Invalid datastore reference in response: urn:nowhere"), refused);
   }

   @Test
   void extensionLeavingASubjectWithoutHubMeansNoFeasibleSolution() {
      // A has only one host, so the two anti-affine VMs cannot both be placed.
      pool(A, 8000, 10000, 1);
      List<PlacementSubject> pair = List.of(vm(VM1, 100, 10), vm(VM2, 100, 10));
      List<AffinityRule> apart = List.of(rule(AffinityPolarity.ANTI_AFFINITY, null, VM1, VM2));
      assertEquals(ErrorCode.UNABLE_TO_ENFORCE_HOST_ANTI_AFFINITY_RULES, failure(pair, apart, A));

      // The subject that lost its hubs is answered without one.
      extension((current, ranked) -> ranked.isEmpty() ? null : ranked.get(0));
      // With the extension registered, the same problem ends in a different code, because the
      // extension answers one subject without a hub.
      assertEquals(ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION, failure(pair, apart, A));
   }
}
