package com.vmware.vcloud.placement.simulator.impl;

import static com.vmware.vcloud.placement.simulator.impl.CloudSimulatorImplTest.ANY;
import static com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode.PLACEMENT_SOLUTION_NOT_FOUND;
import static com.vmware.vcloud.placement.simulator.impl.CloudSimulatorImplTest.assertCode;
import static com.vmware.vcloud.placement.simulator.impl.CloudSimulatorImplTest.disk;
import static com.vmware.vcloud.placement.simulator.impl.CloudSimulatorImplTest.vm;
import static org.junit.jupiter.api.Assertions.*;

import com.vmware.pbm.placement.PlacementException;
import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.PlacementSolution;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectAssignmentData;
import com.vmware.vcloud.placement.engine.api.PlacementProblem;
import com.vmware.vcloud.placement.requirements.CapacityRequirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.SimulatorPlacementSolution;
import com.vmware.vcloud.placement.simulator.inventory.InventoryManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PlacementFacadeImplTest {

   private PlacementProblem problem;
   /** The solver's answer: the i-th subject goes to hubs.get(i). */
   private List<URI> hubs;

   /**
    * The subject's id is passed as both of the first two `SubjectAssignmentData` arguments. If
    * `hubs` is shorter than the subject list, `hubs.get(i)` throws `IndexOutOfBoundsException`.
    */
   private PlacementSolution solve(PlacementProblem p) {
      problem = p;
      if (hubs == null) {
         throw new PlacementException(PlacementException.ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION, List.of());
      }
      Map<PlacementSubject, SubjectAssignment> assignments = new HashMap<>();
      for (int i = 0; i < p.getPlacementSubjects().size(); i++) {
         PlacementSubject s = p.getPlacementSubjects().get(i);
         assignments.put(s, new SubjectAssignmentData(s.getId(), s.getId(), hubs.get(i), List.of()));
      }
      // The solution is a lambda returning the assignment map built above.
      return () -> assignments;
   }

   @Test
   void placeVmsAsksSolverAndChecksAntiAffinityWithinTheBatch() {
      InventoryManager manager = new InventoryManager(this::solve);
      manager.setUp("simulator-test/templates.xml", "simulator-test/inventory.xml",
            "simulator-test/empty-scenario.xml");
      manager.load();
      CloudSimulator cloud = manager.getCloudSimulator();
      Cluster c1 = (Cluster) manager.getInstanceMap().get("c-1");
      Cluster c2 = (Cluster) manager.getInstanceMap().get("c-2");
      // One group holds all four VMs, with one member counted as already deployed outside the
      // batch.
      VmRuleGroup group = new VmRuleGroup();
      group.setAffinityPolarity("HARD_ANTI_AFFINE");
      group.setNumDeployedAntiAffinedSubjects(1);
      List<VM> vms = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
         // CPU reservations run 1000 to 1003. The two disks add up to 1000 MB.
         VM vm = vm(1000 + i, 2048, disk(700, ANY), disk(300, ANY));
         vm.setVmRuleGroup(group);
         group.addVM(vm);
         vms.add(vm);
      }

      // the fourth member is not in this batch (deployed earlier) and has no hub here
      ArrayList<VM> batch = new ArrayList<>(vms.subList(0, 2));
      // VM 0 goes to c-1 and VM 1 to c-2.
      hubs = List.of(c1.getUri(), c2.getUri());
      Map<VM, SimulatorPlacementSolution> placed = cloud.getPlacementFacade().placeVMs(batch, cloud);
      assertSame(c1, placed.get(vms.get(0)).getAssignedCluster());
      assertSame(c2, placed.get(vms.get(1)).getAssignedCluster());
      assertNull(placed.get(vms.get(0)).getVirtualDiskMap());

      // Every cluster in the cloud is offered to the solver as a candidate.
      assertEquals(cloud.getClusters().keySet(), Set.copyOf(problem.getCandidateHubs()));
      PlacementSubject first = problem.getPlacementSubjects().get(0);
      assertEquals(vms.get(0).getUri(), first.getId());
      Map<RequirementType, Object> reqs = first.getRequirements().stream()
            .collect(Collectors.toMap(r -> r.getType(), r -> ((CapacityRequirement) r).getValue()));
      // 1000 MHz is VM 0's reservation, and 1000 MB is 700 + 300.
      assertEquals(1000L, reqs.get(RequirementType.CpuMHzMin));
      assertEquals(1000L, reqs.get(RequirementType.StorageMB));
      AffinityRule rule = problem.getAffinityRules().get(0);
      assertEquals(1, problem.getAffinityRules().size());
      assertEquals(AffinityPolarity.ANTI_AFFINITY, rule.getPolarity());
      // The single rule names all four group members, including the two outside the batch.
      assertEquals(vms.stream().map(VM::getUri).collect(Collectors.toSet()), Set.copyOf(rule.getSubjects()));

      // three members of the batch on a two-host cluster break host anti-affinity (a Java assert)
      hubs = List.of(c1.getUri(), c1.getUri(), c1.getUri());
      assertThrows(AssertionError.class,
            () -> cloud.getPlacementFacade().placeVMs(new ArrayList<>(vms.subList(0, 3)), cloud));

      // With no hubs, `solve` throws, and the facade reports `PLACEMENT_SOLUTION_NOT_FOUND`.
      hubs = null;
      assertCode(PLACEMENT_SOLUTION_NOT_FOUND, () -> cloud.getPlacementFacade().placeVMs(batch, cloud));
   }
}
