/*
 * Turns a batch of simulator VMs into a problem for the placement engine and turns the answer back
 * into simulator terms. Each VM becomes a subject with seven capacity requirements, each rule
 * group adds one affinity rule, and every cluster URI is a candidate hub. After
 * cloudPlacementEngine solves the problem, the host-scoped rules are checked with assertions
 * against the subject-to-hub assignments. Then each assigned VM is paired with its cluster. A
 * PlacementException from the engine is rethrown as PLACEMENT_SOLUTION_NOT_FOUND.
 */
package com.vmware.vcloud.placement.simulator.impl;

import static com.vmware.vcloud.placement.simulator.ResourceType.CPU;
import static com.vmware.vcloud.placement.simulator.ResourceType.MEM;
import static com.vmware.vcloud.placement.simulator.ResourceType.STORAGE;
import static com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode.PLACEMENT_SOLUTION_NOT_FOUND;

import com.vmware.pbm.placement.PlacementException;
import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.AffinityScopeType;
import com.vmware.vcloud.placement.api.PlacementSolution;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.engine.api.PlacementProblemData;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.PlacementFacade;
import com.vmware.vcloud.placement.simulator.SimulatorPlacementSolution;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlacementFacadeImpl implements PlacementFacade {
   private final PlacementSolver cloudPlacementEngine;

   public PlacementFacadeImpl(final PlacementSolver cloudPlacementEngine) {

      this.cloudPlacementEngine = cloudPlacementEngine;
   }

   private List<Requirement<?>> constructRequirements(final VM vm) {
      // Builds seven requirements, CPU and memory as configured, limit and reserved (Min) values,
      // and storage as its configured value only.
      final List<Requirement<?>> requirements = new ArrayList<>();
      requirements.add(new CapacityRequirementData(
         RequirementType.CpuMHzConfig, vm.getConfiguredCapacity(CPU), true));
      requirements.add(new CapacityRequirementData(
         RequirementType.CpuMHzLimit, vm.getLimitCapacity(CPU), true));
      requirements.add(new CapacityRequirementData(
         RequirementType.CpuMHzMin, vm.getReservedCapacity(CPU), true));
      requirements.add(new CapacityRequirementData(
         RequirementType.MemoryMBConfig, vm.getConfiguredCapacity(MEM), true));
      requirements.add(new CapacityRequirementData(
         RequirementType.MemoryMBLimit, vm.getLimitCapacity(MEM), true));
      requirements.add(new CapacityRequirementData(
         RequirementType.MemoryMBMin, vm.getReservedCapacity(MEM), true));
      requirements.add(new CapacityRequirementData(
         RequirementType.StorageMB, vm.getConfiguredCapacity(STORAGE), true));
      return requirements;
   }

   private Map<VM, SimulatorPlacementSolution> constructSimulatorSolution(
      final PlacementSolution solution,
      final ArrayList<VM> vmList,
      final CloudSimulator simulator) {

      final Map<VM, SimulatorPlacementSolution> simSolution = new HashMap<>();
      // Indexes the batch by URI so each assignment's subject can be mapped back to its VM; if two
      // VMs share a URI, the later one wins.
      final Map<URI, VM> vmMap = new HashMap<>();
      for (final VM vm : vmList) {
         vmMap.put(vm.getUri(), vm);
      }

      final Map<PlacementSubject, SubjectAssignment> assignments = solution.getAssignments();
      for (final PlacementSubject subject : assignments.keySet()) {
         final SubjectAssignment assignment = assignments.get(subject);
         final URI hubURI = assignment.getHub();
         final URI vmURI = assignment.getSubject();
         // The virtual disk map is always null here, so only the VM and its cluster are filled in;
         // a subject URI not found in vmList yields a null VM, stored under a null key.
         final SimulatorPlacementSolution soln =
               new SimulatorPlacementSolutionData(vmMap.get(vmURI), simulator.getCluster(hubURI), null);
         simSolution.put(vmMap.get(vmURI), soln);
      }

      return simSolution;
   }

   @Override
   public Map<VM, SimulatorPlacementSolution> placeVMs(final ArrayList<VM> vmList,
                                                       final CloudSimulator simulator) {
      final Map<UUID, AffinityRule> affinityRuleMap = new HashMap<>();
      final List<PlacementSubject> subjects = new ArrayList<>();
      final List<URI> candidateHubs = new ArrayList<>();

      for (final VM vm : vmList) {
         final List<Requirement<?>> requirements = constructRequirements(vm);

         final PlacementSubject subject = new PlacementSubjectData(
               vm.getUri(),
               PlacementSubjectType.VirtualMachine,
               requirements);
         subjects.add(subject);
         // VMs without a rule group contribute a subject but no affinity rule.
         if (null != vm.getVmRuleGroup()) {
            final long numDeployedAntiAffinedSubjects = vm.getVmRuleGroup().getNumDeployedAntiAffinedSubjects();
            if (numDeployedAntiAffinedSubjects > 0) {
               // Also add the anti-affinity 'deployed' subjects.
               final Map<URI, URI> deployedSubjects = new HashMap<>();
               // All synthetic deployed subjects are pinned to whichever cluster URI the cluster
               // map yields first; with no clusters, next() throws NoSuchElementException.
               final URI hub = simulator.getClusters().keySet().iterator().next();
               for (int i = 0; i < numDeployedAntiAffinedSubjects; ++i) {
                  final String subjectId = "subject" + Integer.toString(i+1);
                  final URI subjectUri = URI.create("moref://" + subjectId);
                  deployedSubjects.put(subjectUri, hub);
               }
               vm.getVmRuleGroup().setAntiAffinedSubjectHubAssignments(deployedSubjects);
            }
            // Keyed by group id, so VMs sharing one group add a single rule; a later put for the
            // same id replaces the earlier rule.
            affinityRuleMap.put(vm.getVmRuleGroup().getId(), vm.getVmRuleGroup().getAffinityRule());
         }
      }

      // Every cluster in the simulator is offered as a candidate hub, in the map's key order.
      for (final URI hub : simulator.getClusters().keySet()) {
         candidateHubs.add(hub);
      }

      try {
         final List<AffinityRule> affinityRules = new ArrayList<>(affinityRuleMap.values());
         final PlacementProblemData problem = new PlacementProblemData(subjects, affinityRules, candidateHubs);
         final PlacementSolution solution = cloudPlacementEngine.solve(problem);

         final Map<URI, URI> subjectHubAssignments = getSubjectAssignments(solution);
         // The check runs before the result is converted, and its asserts only take effect when
         // Java assertions are enabled.
         verifyHostAffinityRules(affinityRules, subjectHubAssignments, simulator);

         return constructSimulatorSolution(solution, vmList, simulator);
      } catch (final PlacementException placementException) {
         throw new PlacementSimulatorException(PLACEMENT_SOLUTION_NOT_FOUND, placementException);
      }
   }

   private void verifyHostAffinityRules(final List<AffinityRule> affinityRules,
                                        final Map<URI, URI> subjectHubAssignments,
                                        final CloudSimulator simulator) {
      // verify that the returned solution is correct based on AffinityScopeType = HOST
      // for each affinity rule with host affinity (multiple vms are on the same cluster/host)
      // for each of them, the hub assigned for all its subjects, should be the same
      // for each affinity rule with host anti-affinity, no 2 subjects should be placed on the same host.
      // Note: While the subject is assigned at cluster level, it will be deployed to a host within
      // cluster.
      for (final AffinityRule affinityRule : affinityRules) {
         // Only HOST-scoped rules are checked; rules of any other scope pass untouched.
         if (AffinityScopeType.HOST.equals(affinityRule.getAffinityScopeType())) {
            if (AffinityPolarity.AFFINITY.equals(affinityRule.getPolarity())) {
               URI commonHub = null;
               for (final URI affineSubject : affinityRule.getSubjects()) {
                  final URI chosenHub = subjectHubAssignments.get(affineSubject);
                  // A member placed by another deploy event has no hub in this batch.
                  if (chosenHub == null) {
                     continue;
                  }
                  if (commonHub == null) {
                     commonHub = chosenHub;
                  } else {
                     // With assertions enabled, any assigned subject whose hub differs from the
                     // first assigned subject's hub fails here.
                     assert commonHub.equals(chosenHub);
                  }
               }
            } else if (AffinityPolarity.ANTI_AFFINITY.equals(affinityRule.getPolarity())) {
               // Since a cluster can hold at most one anti-affined subject per host, each hub's
               // count is compared with that cluster's host count; e.g. three subjects on a
               // two-host cluster fail the assert.
               final Map<URI, Integer> hubSubjectCounts = getCountsPerCluster(subjectHubAssignments, affinityRule);
               // For each hub calculate the number of hosts on the hub and compare the cluster assignments
               for (final Map.Entry<URI, Integer> hubSubjectCount :
                     hubSubjectCounts.entrySet()) {
                  final URI hubUri = hubSubjectCount.getKey();
                  final int numAssignments = hubSubjectCount.getValue();

                  final int numHosts = simulator.getCluster(hubUri).getNumHosts();
                  assert numAssignments <= numHosts;
               }
            }
         }
      }
   }

   private Map<URI, URI> getSubjectAssignments(final PlacementSolution solution) {
      final Map<URI, URI> subjectHubAssignment = new HashMap<>();
      // Flattens the solution to subject URI mapped to hub URI; if two assignments name the same
      // subject, the later one wins.
      for (final SubjectAssignment assignment : solution.getAssignments().values()) {
         subjectHubAssignment.put(assignment.getSubject(), assignment.getHub());
      }
      return subjectHubAssignment;
   }

   /**
    * Tallies how many of the rule's subjects placed in this batch each hub received. A hub's first
    * subject starts its count at 1.
    */
   private Map<URI, Integer> getCountsPerCluster(final Map<URI, URI> subjectHubAssignments,
                                                 final AffinityRule affinityRule) {
      final Map<URI, Integer> hubSubjectCounts = new HashMap<>();
      // Example: subjects a and b on hub h1 and c on h2 give {h1=2, h2=1}; subjects without a hub,
      // such as synthetic deployed ones, are skipped.
      for (final URI subject : affinityRule.getSubjects()) {
         final URI chosenHub = subjectHubAssignments.get(subject);
         if (chosenHub == null) {
            continue;
         }
         if (hubSubjectCounts.containsKey(chosenHub)) {
            final int oldCount = hubSubjectCounts.get(chosenHub);
            hubSubjectCounts.put(chosenHub, oldCount + 1);
         } else {
            hubSubjectCounts.put(chosenHub, 1);
         }
      }
      return hubSubjectCounts;
   }
}
