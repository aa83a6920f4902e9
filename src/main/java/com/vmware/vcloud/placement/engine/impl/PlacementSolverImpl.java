/*
 * Places a set of subjects onto candidate hubs. Each registered hub finder narrows and ranks the
 * hubs for every subject, and the solver checks that each subject still has a hub. It then assigns
 * hubs, most constrained subject first. A host-scoped affinity group shares one ranked hub, and
 * each anti-affine subject needs more hosts on a hub already taken by its partners. Unless the
 * problem is a single subject with no storage-related requirement, the assignments go to an
 * extension activity that may change them. The finders are then told of every final assignment.
 * The registry, DAO and activity template must be set before solving, since they are used without
 * null checks; the ranker may stay null.
 */
package com.vmware.vcloud.placement.engine.impl;

import com.vmware.pbm.placement.PlacementException;
import com.vmware.pbm.placement.PlacementSolution;
import com.vmware.ssdc.library.types.ConfigurationType;
import com.vmware.vcloud.activity.futures.CompletedEnhancedFuture;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.common.diagnostics.Diagnostics;
import com.vmware.vcloud.common.future.FutureUtil;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.AffinityScopeType;
import com.vmware.vcloud.placement.api.FabricData;
import com.vmware.vcloud.placement.api.HubFinderRegistry;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.LocalizableMessage;
import com.vmware.vcloud.placement.api.NoPlacementSolutionFromExtensionException;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.PlacementProposalData;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.RejectedHub;
import com.vmware.vcloud.placement.api.RejectedHubData;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectAssignmentData;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.api.SubjectProposalData;
import com.vmware.vcloud.placement.dao.PlacementSubjectContextInfo;
import com.vmware.vcloud.placement.dao.PlacementSubjectDao;
import com.vmware.vcloud.placement.engine.HubRanker;
import com.vmware.vcloud.placement.engine.api.PlacementProblem;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.impl.ApiConversionUtils;
import com.vmware.vcloud.placement.requirements.IopsCapacityRequirement;
import com.vmware.vcloud.placement.requirements.ProfileRequirement;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.VirtualMachineIopsCapacityRequirement;
import com.vmware.vcloud.placement.requirements.VirtualMachineStorageCapacityRequirement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class PlacementSolverImpl implements PlacementSolver, com.vmware.pbm.placement.PlacementSolver {

   private final Logger logger = LoggerHelper.getLogger(PlacementSolverImpl.class.getName());

   /**
    * Only rank entries whose fabric name equals this value are counted when a hub's host total is
    * checked against an anti-affinity host requirement.
    */
   private static final String COMPUTE_FABRIC = "fabric-compute";
   /**
    * Supplies the finders that build the proposal, in the order the registry returns them; the
    * same finders are notified of the final assignments.
    */
   private HubFinderRegistry hubFinderRegistry;
   private HubRanker hubRanker;
   /**
    * Consulted only for VirtualMachine subjects, to read the vApp configuration type before
    * extensions are called.
    */
   private PlacementSubjectDao placementSubjectDao;
   /**
    * Runs the extension activity that may refine the assignments; it is not used in validate mode
    * or when the extension call is skipped.
    */
   private ActivityTemplate activityTemplate;

   public PlacementSolverImpl() {
      logger.debug("Initiating Placement solver 6.0");
      // With a null ranker, invokeRanker falls back to the first key of the remaining-hub map, so
      // the map's iteration order decides among several hubs.
      this.hubRanker = null;
   }

   public void setHubFinderRegistry(HubFinderRegistry reg) {
      logger.debug("Setting registry to " + reg);
      this.hubFinderRegistry = reg;
   }

   /**
    * Default ranker is null, so it is possible to run the solver without a
    * ranker
    *
    * @param ranker
    */
   public void setHubRanker(HubRanker ranker) {
      logger.debug("Setting ranker to " + ranker);
      this.hubRanker = ranker;
   }

   public void setPlacementSubjectDao(PlacementSubjectDao placementSubjectDao) {
      this.placementSubjectDao = placementSubjectDao;
   }

   public void setActivityTemplate(ActivityTemplate anActivityTemplate) {
      this.activityTemplate = anActivityTemplate;
   }
   /**
    * Builds the exception from every subject proposal: all subjects, all of their rejected hubs,
    * and the proposal's affinity rules. This lets the client see every reason a hub was ruled out,
    * including rejections added by host filtering or by the extension handler.
    */
   private PlacementException constructPlacementException(PlacementProposal proposal,
                                                          PlacementException.ErrorCode errorCode) {
      List<SubjectProposal> props = proposal.getSubjectProposals();
      List<PlacementSubject> subjects = new ArrayList<>();
      List<RejectedHub> rejectedHubs = new ArrayList<>();
      for (SubjectProposal prop : props) {
         subjects.add(prop.getSubject());
         rejectedHubs.addAll(prop.getRejectedHubs());
      }
      return new PlacementException(
            errorCode,
            ApiConversionUtils.convertOPtoT2PlacementSubjects(subjects),
            rejectedHubs,
            proposal.getAffinityRules());
   }

   /**
    * Single-subject form used when one subject runs out of hubs; it carries only that subject's
    * rejected hubs and passes null for the affinity rules.
    */
   private PlacementException constructPlacementException(SubjectProposal proposal,
                                                          PlacementException.ErrorCode errorCode) {
      List<PlacementSubject> subjects = Collections.singletonList(proposal.getSubject());
      return new PlacementException(
            errorCode,
            ApiConversionUtils.convertOPtoT2PlacementSubjects(subjects),
            proposal.getRejectedHubs(),
            null);
   }

   /**
    * Solve the placement of the given subjects on the given hubs.
    */
   @Override
   public PlacementSolution solve(Set<URI> hubs,
                                  Set<com.vmware.pbm.placement.PlacementSubject> subjects) {
      // Adapts the pbm-level call: hubs and subjects become a PlacementProblem, the overload below
      // solves it, and the result is converted back using the original subject set for the
      // mapping.
      PlacementProblem problem = ApiConversionUtils.constructPlacementProblem(hubs, subjects, null);
      com.vmware.vcloud.placement.api.PlacementSolution solution = solve(problem);
      return ApiConversionUtils.convertOPtoT2PlacementSolution(subjects, solution);
   }

   /**
    * Runs the finders, checks that every subject has a hub, ranks hubs and enforces affinity
    * rules, and may pass the result through extensions. It throws unless every subject ends with a
    * non-null assignment, and notifies finders only after that check passes.
    */
   @Override
   @Diagnostics
   public com.vmware.vcloud.placement.api.PlacementSolution solve(PlacementProblem problem) {
      // Works on copies of the problem's hubs and subjects, so the problem's own collections are
      // not modified here.
      Set<URI> candidateHubs = new HashSet<>(problem.getCandidateHubs());
      List<PlacementSubject> subjects = new ArrayList<>(problem.getPlacementSubjects());
      // An empty candidate set fails at once with NO_HUBS_AVAILABLE_FOR_PLACEMENT, before any
      // finder runs.
      if (candidateHubs == null || candidateHubs.size() == 0) {
         logger.error("No hubs available for subjects {0}", subjects);
         throw new PlacementException(
               PlacementException.ErrorCode.NO_HUBS_AVAILABLE_FOR_PLACEMENT,
               ApiConversionUtils.convertOPtoT2PlacementSubjects(subjects));
      }
      Collection<PlacementHubFinder> finders = hubFinderRegistry.getHubFinders();
      printInputProblem(subjects, candidateHubs, problem.getAffinityRules());
      //X hubs for Y subjects
      PlacementProposal currentProposal =
            runFinders(finders, candidateHubs, subjects, problem.getAffinityRules());
      // Every subject starts mapped to null. The ranking step fills this same map in place, so
      // assignments made before a ranking failure survive into the extension call.
      Map<PlacementSubject, SubjectAssignment> currentAssignments = createCurrentAssignmentsWithNoAssignments(subjects);
      PlacementException.ErrorCode noAssignmentErrorCode = null;
      PlacementException noAssignmentException = null;

      // Validate mode is decided before ranking. In validate mode a ranking failure is rethrown at
      // once and extensions are skipped; otherwise the error code is kept and extensions still
      // run.
      boolean forValidate = isForValidate(currentProposal);
      try {
         ensureHubAvailability(currentProposal, candidateHubs);
         //From X hubs, decide container hub for Y subjects
         currentAssignments =
               rankHubsAndEnforceAffinityRules(
                     candidateHubs, subjects, finders, currentProposal, currentAssignments);
      } catch (PlacementException placementException) {
         logger.warn("Placement exception caught before invoking extension(s), a solution is unlikely. Error: {0}",
               new Object[]{placementException});
         if (forValidate) {
            throw placementException;
         }
         // Keeps the error code for the extension state and the exception itself for the final
         // check. If a subject stays unassigned, the original cause is rethrown instead of a
         // generic error.
         noAssignmentErrorCode = placementException.getErrorCode();
         noAssignmentException = placementException;
      }

      //Dig deeper into hub selection.
      Map<PlacementSubject, SubjectAssignment> finalAssignments;
      if (forValidate) {
         finalAssignments = currentAssignments;
      } else {
         finalAssignments =
               getSolutionsFromExtensionsAndResolveFutures(
                     currentProposal, currentAssignments, noAssignmentErrorCode);
      }
      // Checks the subjects of the problem, not the keys of the returned map. A subject missing
      // from the final map also fails here.
      for (PlacementSubject subject : currentAssignments.keySet()) {
         if (finalAssignments.get(subject) == null) {
            logger.warn("Cannot find an assignment for subject {0}", subject.getId());
            if (noAssignmentException != null) {
               throw noAssignmentException;
            } else {
               throw new IllegalStateException(String.format("Cannot find assignment for subject %s", subject.getId()));
            }
         }
      }
      // Finders learn of assignments only once every subject is placed, so a failed solve notifies
      // no finder.
      notifyFindersForAllSubjects(finalAssignments, candidateHubs, finders);

      return new PlacementSolutionData(finalAssignments);
   }

   /**
    * Validate mode holds only for a one-subject proposal whose subject has none of the four
    * storage-related requirement types. For example, one VM carrying a ProfileRequirement returns
    * false, and so does any two-subject proposal.
    */
   private boolean isForValidate(PlacementProposal proposal) {
      if (proposal.getSubjectProposals().size() > 1) {
         return false;
      }
      return !containsStorageRequirement(
            proposal.getSubjectProposals().iterator().next());
   }

   /**
    * Matching is by assignability, so subclasses of the four requirement classes also mark the
    * subject as having a storage requirement.
    */
   private boolean containsStorageRequirement(SubjectProposal subjectProposal) {
      Collection<Requirement<?>> subjectRequirements = subjectProposal.getSubject().getRequirements();
      if (getRequirementByType(VirtualMachineStorageCapacityRequirement.class, subjectRequirements) != null
            || getRequirementByType(VirtualMachineIopsCapacityRequirement.class, subjectRequirements) != null) {
         return true;
      } else if (getRequirementByType(ProfileRequirement.class, subjectRequirements) != null
            || getRequirementByType(IopsCapacityRequirement.class, subjectRequirements) != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Generics are used, to get cast support
    */
   protected static <T> T getRequirementByType(
         Class<T> requirementClass, Collection<Requirement<?>> subjectRequirements) {
      // Returns the first requirement, in collection order, that is an instance of the class or a
      // subclass, cast to that type; returns null when none matches or the collection is empty.
      for (Requirement<?> requirement : subjectRequirements) {
         if (requirementClass.isAssignableFrom(requirement.getClass())) {
            return requirementClass.cast(requirement);
         }
      }
      return null;
   }

   private Map<URI, PlacementSubject> constructPlacementSubjectsMap(List<PlacementSubject> subjects) {
      // Subjects are keyed by id. The checks run only with assertions enabled; otherwise a
      // duplicate id silently replaces the earlier subject.
      assert subjects != null && subjects.size() > 0;
      Map<URI, PlacementSubject> placementSubjectsMap = new HashMap<>();
      for (PlacementSubject subject : subjects) {
         PlacementSubject prev = placementSubjectsMap.put(subject.getId(), subject);
         assert prev == null;
      }
      return placementSubjectsMap;
   }

   private Map<PlacementSubject, SubjectAssignment> getSolutionsFromExtensionsAndResolveFutures(
         PlacementProposal placementProposal,
         Map<PlacementSubject, SubjectAssignment> currentAssignment,
         PlacementException.ErrorCode noAssignmentErrorCode) {
      try {
         // Blocks until the extension future completes, then reads its value.
         Future<Map<PlacementSubject, SubjectAssignment>> future =
               getSolutionsFromExtensions(placementProposal, currentAssignment, noAssignmentErrorCode);

         FutureUtil.waitForFuture(future,
               "Unable to contact extensions while calculating placement solution for subjects: " + getSubjectIds(placementProposal));
         return future.get();
      } catch (InterruptedException | ExecutionException | IllegalStateException e) {
         // Interruption, a failed future, or an IllegalStateException from the preparation steps
         // (for example a subject the DAO cannot find) all become INTERNAL_ERROR. That exception
         // is built from the whole proposal.
         throw constructPlacementException(placementProposal,
               PlacementException.ErrorCode.INTERNAL_ERROR);
      } catch (InternalServerErrorException exception) {
         // Only a NoPlacementSolutionFromExtensionException cause is translated; the handler
         // always throws, so the rethrow below is reached only for other causes.
         if (exception.getCause() != null
               && exception.getCause() instanceof NoPlacementSolutionFromExtensionException) {
            handleNoPlacementSolutionFromExtensionException((NoPlacementSolutionFromExtensionException) exception.getCause(),
                  currentAssignment, placementProposal);
         }
         throw exception;
      }
   }

   /**
    * Special handling to propagate a proper message to the client
    * in case of a NoPlacementSolutionFromExtensionException.
    * Only the first message is used for the rejected hub.
    */
   private void handleNoPlacementSolutionFromExtensionException(
         NoPlacementSolutionFromExtensionException extensionException,
         Map<PlacementSubject, SubjectAssignment> currentAssignment,
         PlacementProposal placementProposal) {
      // Records the extension's refusal as a rejected hub on the subject's proposal, naming the
      // hub assigned before the extension ran. The exception built afterwards from the proposal
      // then carries it. If that subject had no earlier assignment, nothing is recorded but the
      // exception is still thrown.
      PlacementSubject subject = extensionException.getSubjectProposal().getSubject();
      SubjectAssignment assignment = currentAssignment.get(subject);
      if (assignment != null) {
         // Takes the first message only, so the extension exception must carry at least one
         // message.
         LocalizableMessage message = extensionException.getLocalizableMessage().iterator().next();
         SubjectProposal subProp = placementProposal.getSubjectProposalById(subject.getId());
         subProp.getRejectedHubs().add(
               new RejectedHubData(assignment.getSubject(), assignment.getHub(), message, null));

         // All message keys are joined with commas for the debug log only, for example
         // "keyA,keyB".
         String messageCodes = extensionException.getLocalizableMessage().stream().map(lm -> lm.getMessageKey()).collect(Collectors.joining(","));
         logger.debug("No assignment for subject {0} within response from extension(s). Previous assignment: {1}. Extension message(s): {2}",
               assignment.getSubject(), assignment.getHub(), messageCodes);
      }
      throw constructPlacementException(placementProposal,
            PlacementException.ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION);
   }

   private StringBuilder getSubjectIds(PlacementProposal proposal) {
      // Produces ids separated by ", " with no leading separator: the prefix is empty for the
      // first id and set to ", " afterwards.
      StringBuilder result = new StringBuilder();
      String prefix = "";
      for (SubjectProposal subjectPorposal : proposal.getSubjectProposals()) {
         result.append(prefix);
         prefix = ", ";
         result.append(subjectPorposal.getSubject().getId());
      }
      return result;
   }

   /**
    * Returns an already completed future holding the unchanged assignments when subjects are of
    * mixed types, are not virtual machines, or belong to a LIBRARY_CONFIG vApp. Only otherwise
    * does it start the extension activity.
    */
   private Future<Map<PlacementSubject, SubjectAssignment>> getSolutionsFromExtensions(
         PlacementProposal placementProposal,
         Map<PlacementSubject, SubjectAssignment> currentAssignment,
         PlacementException.ErrorCode noAssignmentErrorCode)
         throws IllegalStateException {
      PlacementSubject subject;
      try {
         // Mixed subject types are not an error here; extensions are simply skipped.
         subject = ensureAllSubjectsAreOfSameTypeAndGetFirstSubject(placementProposal);
      } catch (IllegalStateException e) {
         return new CompletedEnhancedFuture<>(currentAssignment);
      }
      // Checking only the first subject is enough, because the call above ensured all subjects
      // share its type.
      if (!PlacementSubjectType.VirtualMachine.equals(subject.getType())) {
         return new CompletedEnhancedFuture<>(currentAssignment);
      }
      // Throws IllegalStateException when the DAO has no record; the caller turns that into
      // INTERNAL_ERROR.
      PlacementSubjectContextInfo contextInfo = getVAppVmPlacementContextInfo(subject);
      if (ConfigurationType.LIBRARY_CONFIG.equals(
            ConfigurationType.getEnum(contextInfo.getvAppConfigurationType()))) {
         return new CompletedEnhancedFuture<>(currentAssignment);
      }

      // The state carries the earlier ranking error code, which is null when ranking succeeded, so
      // the activity knows whether the current assignments are complete.
      CalculatePlacementSolutionExtensionPointActivity.State state =
            new CalculatePlacementSolutionExtensionPointActivity.State(
                  placementProposal, contextInfo, currentAssignment, noAssignmentErrorCode);

      return activityTemplate.run(CalculatePlacementSolutionExtensionPointActivity.class, state);
   }

   /**
    * Get {@link PlacementSubjectContextInfo} for placement subject.
    */
   private PlacementSubjectContextInfo getVAppVmPlacementContextInfo(PlacementSubject subject)
         throws IllegalStateException {
      Objects.requireNonNull(subject, "placementSubject");
      // The reservation URI's string form is the DAO lookup key, so the subject must have a
      // reservation URI.
      String vmId = subject.getReservationUri().toString();
      PlacementSubjectContextInfo result = placementSubjectDao.getPlacementSubjectContextInfo(vmId);
      if (result == null) {
         logger.error("Unable to find placement subject {0}", vmId);
         throw new IllegalStateException("Placement subject " + vmId + " not found");
      }
      return result;
   }

   private PlacementSubject ensureAllSubjectsAreOfSameTypeAndGetFirstSubject(
         PlacementProposal placementProposal) throws IllegalStateException {
      Objects.requireNonNull(placementProposal, "placementProposal");
      Objects.requireNonNull(placementProposal.getSubjectProposals(), "subjectProposals");
      PlacementSubjectType subjectType = null;
      // Compares every subject's type with the first one seen and throws on the first mismatch.
      for (SubjectProposal subProp : placementProposal.getSubjectProposals()) {
         if (subjectType == null) {
            subjectType = subProp.getSubject().getType();
            continue;
         }
         if (subjectType == subProp.getSubject().getType()) {
            continue;
         }
         throw new IllegalStateException("All subjects must be of the same type");
      }
      // With no subject proposals the loop passes and next() throws NoSuchElementException.
      return placementProposal.getSubjectProposals().iterator().next().getSubject();
   }

   /**
    * Sorts ascending by the number of hubs in a subject's rank data, so a subject with 1 hub comes
    * out of the queue before one with 3. Sizes are read when a node is inserted or sifted. Hubs
    * removed from a queued subject later do not reorder it.
    */
   private static class MaxConstrainedSubjectComparator implements Comparator<SubjectProposalNode> {
      @Override
      public int compare(SubjectProposalNode node1, SubjectProposalNode node2) {
         int cost1 = node1.getSubjectProposal().getRankData().size();
         int cost2 = node2.getSubjectProposal().getRankData().size();

         return cost1 - cost2;
      }
   }

   /**
    * Pairs a subject proposal with its host-scoped affinity and anti-affinity groups, keyed by
    * subject id. A group includes the subject itself whenever it appears in a rule. The
    * anti-affinity map is trimmed during placement as subjects are placed.
    */
   private static class SubjectProposalNode {
      private final SubjectProposal sp;
      private final Map<URI, PlacementSubject> affinityGroup;
      private final Map<URI, PlacementSubject> antiAffinityGroup;

      public SubjectProposalNode(SubjectProposal sp, Map<URI, PlacementSubject> affinityGroup, Map<URI, PlacementSubject> antiAffinityGroup) {
         this.sp = sp;
         this.affinityGroup = affinityGroup;
         this.antiAffinityGroup = antiAffinityGroup;
      }

      public SubjectProposal getSubjectProposal() {
         return sp;
      }

      public Map<URI, PlacementSubject> getAffinityGroup() {
         return affinityGroup;
      }

      public Map<URI, PlacementSubject> getAntiAffinityGroup() {
         return antiAffinityGroup;
      }
   }

   /**
    * A null value marks a subject that has no hub yet; HashMap accepts null values.
    */
   private Map<PlacementSubject, SubjectAssignment> createCurrentAssignmentsWithNoAssignments(List<PlacementSubject> subjects) {
      Map<PlacementSubject, SubjectAssignment> result = new HashMap<>();
      subjects.forEach(s -> result.put(s, null));
      return result;
   }

   /**
    * Places subjects greedily. Each subject and the members of its affinity group get one ranked
    * hub, and every placement raises the host count its still-unplaced anti-affine partners need
    * on that hub. Hubs that cannot meet a count are dropped. It throws a PlacementException once
    * no common hub exists for an affinity group, or once a subject runs out of hubs for
    * anti-affinity.
    */
   private Map<PlacementSubject, SubjectAssignment> rankHubsAndEnforceAffinityRules(
         Set<URI> hubs,
         List<PlacementSubject> subjects,
         Collection<PlacementHubFinder> finders,
         PlacementProposal currentProposal,
         Map<PlacementSubject, SubjectAssignment> currentAssignments) {

      Map<URI, PlacementSubject> placementSubjectsMap = constructPlacementSubjectsMap(subjects);
      //Subject -> hub -> number of hosts required in that hub
      Map<URI, Map<URI, Integer>> numHostsReqd = new HashMap<>();
      // Ids of subjects already assigned. They are removed from anti-affinity groups so that host
      // requirements are added only for partners still to be placed.
      Set<URI> placedSubjects = new HashSet<>();
      //Define numHostsReqd for anti-affinity rules
      initNumHostsReqd(currentProposal, placementSubjectsMap, numHostsReqd);

      //Subjects with fewer candidate hubs are placed first
      PriorityQueue<SubjectProposalNode> remainingSubjects = new PriorityQueue<>(new MaxConstrainedSubjectComparator());
      // Lets affinity-group handling reach the nodes of other members, which may still be queued.
      Map<URI, SubjectProposalNode> subjectProposalNodeMap = new HashMap<>();
      for (SubjectProposal sp : currentProposal.getSubjectProposals()) {
         //Find Affinity and Anti-Affinity groups
         Map<URI, PlacementSubject> affinityGroup = new HashMap<>();
         Map<URI, PlacementSubject> antiAffinityGroup = new HashMap<>();
         populateAffinityGroups(currentProposal.getAffinityRules(), sp.getSubject().getId(), placementSubjectsMap, affinityGroup, antiAffinityGroup);
         SubjectProposalNode spNode = new SubjectProposalNode(sp, affinityGroup, antiAffinityGroup);
         // Applies the initial host requirements before queuing, so the comparator sees the
         // filtered hub count. A subject left with no hub fails here before any placement.
         verifyHostsAvailability(hubs, currentProposal, numHostsReqd, spNode);
         remainingSubjects.add(spNode);
         subjectProposalNodeMap.put(sp.getSubject().getId(), spNode);
      }

      while (!remainingSubjects.isEmpty()) {
         // Takes the node with the fewest remaining hubs.
         SubjectProposalNode spNode = remainingSubjects.remove();
         SubjectProposal sp = spNode.getSubjectProposal();
         PlacementSubject subject = sp.getSubject();
         Map<URI, PlacementSubject> affinityGroup = spNode.getAffinityGroup();
         Map<URI, PlacementSubject> antiAffinityGroup = spNode.getAntiAffinityGroup();

         URI chosenHub = null;
         if (!affinityGroup.isEmpty()) {
            // Members share one hub, so only hubs common to all of them are offered to the ranker.
            Map<URI, List<HubRank>> remainingHubs = getCommonHubs(hubs, currentProposal, affinityGroup);
            chosenHub = invokeRanker(currentAssignments, subject, remainingHubs);
            //Assign all the subjects which are in affinity rule to chosen hub
            for (PlacementSubject affinitySubject : affinityGroup.values()) {
               // Every member, including the subject being processed, gets the same hub and the
               // fabric data from the shared rank map.
               SubjectAssignment assignment = createAssignmentFromChosenHub(affinitySubject, remainingHubs, chosenHub);
               currentAssignments.put(affinitySubject, assignment);
            }

            //Ensure requirements for all anti-affined subjects
            Set<URI> affinedSubjects = affinityGroup.keySet();
            for (URI affinedSubject : affinedSubjects) {
               // Each member has a node, because groups contain only subjects of this problem and
               // every such subject got a node above.
               SubjectProposalNode affinedSpNode = subjectProposalNodeMap.get(affinedSubject);
               Map<URI, PlacementSubject> antiAffinedOfAffinedSubjects = affinedSpNode.getAntiAffinityGroup();

               placedSubjects.add(affinedSubject);
               // Removes placed ids, including the member itself when it is in its own
               // anti-affinity rule, so only unplaced partners get new host requirements.
               antiAffinedOfAffinedSubjects.keySet().removeAll(placedSubjects);
               // For example, if A and B are anti-affine and A lands on H1, B then needs at least
               // 2 hosts on H1. B's H1 entry is dropped if no compute-fabric rank entry reports
               // that many.
               ensureHostsAvailableForAntiAffinity(
                     hubs, currentProposal, numHostsReqd, subjectProposalNodeMap, chosenHub, antiAffinedOfAffinedSubjects);
               //Already placed together with the affinity group
               remainingSubjects.remove(affinedSpNode);
            }
         } else {
            //Subject without an affinity group
            Map<URI, List<HubRank>> remainingHubs = sp.getRankData();
            // A subject with no affinity group is ranked over its own filtered rank data.
            chosenHub = invokeRanker(currentAssignments, subject, remainingHubs);
            SubjectAssignment assignment = createAssignmentFromChosenHub(subject, remainingHubs, chosenHub);
            currentAssignments.put(subject, assignment);
            placedSubjects.add(subject.getId());
            antiAffinityGroup.keySet().removeAll(placedSubjects);
            ensureHostsAvailableForAntiAffinity(
                  hubs, currentProposal, numHostsReqd, subjectProposalNodeMap, chosenHub, antiAffinityGroup);
         }
      }
      return currentAssignments;
   }

   private void ensureHostsAvailableForAntiAffinity(
         Set<URI> hubs,
         PlacementProposal currentProposal,
         Map<URI, Map<URI, Integer>> numHostsReqd,
         Map<URI, SubjectProposalNode> subjectProposalNodeMap,
         URI chosenHub,
         Map<URI, PlacementSubject> antiAffinedSubjects) {
      // Nothing to enforce once all anti-affine partners are placed.
      if (!antiAffinedSubjects.isEmpty()) {
         for (URI antiAffinedSubject : antiAffinedSubjects.keySet()) {
            // Each remaining partner's requirement on the chosen hub is raised and its hubs
            // filtered again. The first partner left with no hub fails the whole placement.
            addNumHostsReqd(antiAffinedSubject, chosenHub, numHostsReqd);
            SubjectProposalNode antiAffinedSpNode = subjectProposalNodeMap.get(antiAffinedSubject);
            verifyHostsAvailability(hubs, currentProposal, numHostsReqd, antiAffinedSpNode);
         }
      }
   }

   private Map<URI, List<HubRank>> verifyHostsAvailability(
         Set<URI> hubs,
         PlacementProposal currentProposal,
         Map<URI, Map<URI, Integer>> numHostsReqd,
         SubjectProposalNode spNode) {
      // Removes unqualified hubs from the map returned by the subject's getRankData and records
      // each as a rejected hub.
      Map<URI, List<HubRank>> remainingHubs = filterHubsByHostReqd(spNode.getSubjectProposal(), numHostsReqd);
      if (remainingHubs.isEmpty()) {
         logger.error("Couldn''t enforce host anti-affinity rules for subjects {0}, amongst hubs {1}",
               spNode.getAntiAffinityGroup().keySet(), hubs);
         // The exception lists the whole proposal, including the rejected hubs just recorded,
         // under UNABLE_TO_ENFORCE_HOST_ANTI_AFFINITY_RULES.
         throw constructPlacementException(currentProposal,
               PlacementException.ErrorCode.UNABLE_TO_ENFORCE_HOST_ANTI_AFFINITY_RULES);
      }
      return remainingHubs;
   }

   private void initNumHostsReqd(
         PlacementProposal currentProposal, Map<URI, PlacementSubject> placementSubjectsMap, Map<URI, Map<URI, Integer>> numHostsReqd) {
      // Seeds host requirements from anti-affinity rules of any scope, using the rule's existing
      // subject-to-hub assignments. For example, if rule {A, X} has X on H2, problem subject A
      // needs 2 hosts in H2, and a second assigned entry on H2 raises this to 3.
      List<AffinityRule> affinityRules = currentProposal.getAffinityRules();
      for (AffinityRule affinityRule : affinityRules) {
         if (isAntiAffinityRule(affinityRule)) {
            // Rule subjects that are not part of this problem get no requirement.
            for (URI subject : filterByPlacementSubject(affinityRule.getSubjects(), placementSubjectsMap)) {
               Map<URI, URI> aaSubjAssignments = affinityRule.getSubjectHubAssignments();
               for (URI antiAffineSubject : aaSubjAssignments.keySet()) {
                  addNumHostsReqd(subject, aaSubjAssignments.get(antiAffineSubject), numHostsReqd);
               }
            }
         }
      }
   }

   /**
    * Intersects the hub key sets of all members. For example, A {H1, H2} and B {H2, H3} give {H2}.
    * It returns the rank map of the member visited last, trimmed to the common hubs. Which member
    * that is follows the group map's iteration order.
    */
   private Map<URI, List<HubRank>> getCommonHubs(
         Set<URI> hubs,
         PlacementProposal currentProposal,
         Map<URI, PlacementSubject> affinityGroup) {
      Map<URI, List<HubRank>> remainingHubs = null;
      Set<URI> commonHubs = new HashSet<>();
      for (PlacementSubject affineSubject : affinityGroup.values()) {
         // Read before the assignment below overwrites remainingHubs, so only the first member
         // seeds the common set.
         boolean firstSubject = remainingHubs == null;
         remainingHubs = currentProposal.getSubjectProposalById(affineSubject.getId()).getRankData();
         assert !remainingHubs.isEmpty();
         //For the first subject, add candidate hubs as commonHubs
         if (firstSubject) {
            commonHubs.addAll(remainingHubs.keySet());
         } else {
            commonHubs.retainAll(remainingHubs.keySet());
         }
      }
      // No hub fits every member, so the affinity rule cannot be met.
      if (commonHubs.isEmpty()) {
         logger.error("Couldn''t find a hub for the affinity group {0}, amongst hubs {1}", affinityGroup.keySet(), hubs);
         throw constructPlacementException(currentProposal,
               PlacementException.ErrorCode.UNABLE_TO_ENFORCE_HOST_AFFINITY_RULES);
      }
      assert remainingHubs != null;
      // Trims the last member's rank map in place; its HubRank lists become the fabric data for
      // every member's assignment.
      remainingHubs.keySet().retainAll(commonHubs);
      return remainingHubs;
   }

   /**
    * Filter hub, based on the host requirement.
    *
    * @param sp           Subject Proposal
    * @param numHostsReqd Map of subjects to the number of hosts required per hub
    * @return Filtered map of hubs
    */
   private Map<URI, List<HubRank>> filterHubsByHostReqd(SubjectProposal sp, Map<URI, Map<URI, Integer>> numHostsReqd) {
      // A subject with no requirement entry keeps every hub, and so does a hub with no requirement
      // for this subject. Any other hub survives only if some compute-fabric rank entry reports at
      // least the required host total. For example, with 3 required, a hub whose compute entry
      // reports 2 is removed, and a hub whose rank list is empty is always removed.
      PlacementSubject subject = sp.getSubject();
      Map<URI, List<HubRank>> remainingHubs = sp.getRankData();
      Map<URI, Integer> hubNumHosts = numHostsReqd.get(subject.getId());
      if (hubNumHosts == null) {
         return remainingHubs;
      }
      //TODO disable disabled hosts
      Iterator<Map.Entry<URI, List<HubRank>>> it = remainingHubs.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<URI, List<HubRank>> entry = it.next();
         URI hubId = entry.getKey();
         List<HubRank> hubRankList = entry.getValue();
         Integer numReqdHosts = hubNumHosts.get(hubId);
         if (numReqdHosts == null) {
            continue;
         }
         boolean removeHub = true;
         for (HubRank rankData : hubRankList) {
            FabricData fabricData = rankData.getFabricData();
            // Missing fabric data counts as a non-compute entry, so such an entry never keeps the
            // hub.
            String fabricName = fabricData != null ? fabricData.getFabricName() : "";
            if (!fabricName.equals(COMPUTE_FABRIC)) {
               continue;
            }
            int numTotalHosts = rankData.getNumTotalHosts();
            if (numTotalHosts >= numReqdHosts) {
               removeHub = false;
            }
            // A total of -1 means no host data. It can never meet a requirement, since
            // requirements start at 2, so the hub is removed unless another compute entry
            // qualifies.
            if (numTotalHosts == -1) {
               logger.debug("Removing hub {0} since no host information is present", hubId);
            }
         }
         if (removeHub) {
            logger.debug("Removing hub {0}, since hub cannot satisfy host requirement", hubId);
            it.remove();
            //TODO: For now, number of mandatory host < total number of hosts. Think about adding fabric messages
            sp.getRejectedHubs().add(
                  new RejectedHubData(subject.getId(), hubId,
                        new LocalizableMessage(
                              this.getClass(),
                              "HOST_REQUIREMENT_NOT_MET_FOR_AFFINITY"),
                        null));
         }
      }
      return remainingHubs;
   }

   private void addNumHostsReqd(URI antiAffinedSubject, URI chosenHub, Map<URI, Map<URI, Integer>> numHostsReqd) {
      //TODO Make constant 2 proportional to rule in future
      Map<URI, Integer> hubReqdHosts = numHostsReqd.get(antiAffinedSubject);
      if (hubReqdHosts == null) {
         hubReqdHosts = new HashMap<>();
         numHostsReqd.put(antiAffinedSubject, hubReqdHosts);
      }
      Integer currReqdHosts = hubReqdHosts.get(chosenHub);
      if (currReqdHosts == null) {
         // A new requirement starts at 2, which is why the assertion below expects at least 2.
         hubReqdHosts.put(chosenHub, 2);
      } else {
         int currValue = currReqdHosts.intValue();
         assert currValue >= 2;
         hubReqdHosts.put(chosenHub, currValue + 1);
      }
   }

   private void notifyFindersForAllSubjects(
         Map<PlacementSubject, SubjectAssignment> assignments,
         Set<URI> candidateHubs,
         Collection<PlacementHubFinder> finders) {
      // Every value in the final map goes to each finder in turn, one assignment at a time.
      for (SubjectAssignment assignment : assignments.values()) {
         assert (assignment != null);
         notifyFinders(candidateHubs, finders, assignment);
      }
   }

   /**
    * Notify all finders about the hub chosen for the assignment.
    *
    * @param hubs
    * @param finders
    * @param assignment
    */
   private void notifyFinders(
         Set<URI> hubs,
         Collection<PlacementHubFinder> finders,
         SubjectAssignment assignment) {
      for (PlacementHubFinder finder : finders) {
         // Each finder gets its own new list of the candidate hubs.
         finder.chooseHub(assignment, new ArrayList<>(hubs));
      }
   }

   private PlacementProposal runFinders(
         Collection<PlacementHubFinder> finders,
         Set<URI> candidateHubs,
         List<PlacementSubject> subjects,
         Collection<AffinityRule> affinityRules) {
      //Convert list of subjects in candidate proposal and list of hubs in SubjectProposal
      List<SubjectProposal> subPropList = new ArrayList<>();
      // Every subject starts with every candidate hub and an empty rank list, for finders to
      // filter and fill.
      for (PlacementSubject subject : subjects) {
         Map<URI, List<HubRank>> perSubjectCandidateHubs = new HashMap<>();
         for (URI hub : candidateHubs) {
            perSubjectCandidateHubs.put(hub, new ArrayList<>());
         }
         subPropList.add(new SubjectProposalData(subject, perSubjectCandidateHubs));
      }

      // The affinity rules are copied into a new list for the proposal.
      PlacementProposal currentProposal = new PlacementProposalData(subPropList, new ArrayList<>(affinityRules));
      //Remaining hubs of the first subject until a finder has run
      Map<URI, List<HubRank>> remainingHubs = subPropList.get(0).getRankData();

      for (PlacementHubFinder finder : finders) {
         // Once the tracked subject has no hubs left, only mandatory finders still run; each
         // finder that runs replaces the proposal with its result.
         if (!remainingHubs.isEmpty() || finder.isMandatory()) {
            currentProposal = finder.proposeHubs(currentProposal);
            for (SubjectProposal sp : currentProposal.getSubjectProposals()) {
               remainingHubs = sp.getRankData();
               logger.debug("Remaining hubs after running finder {0} are {1}",
                     finder.getClass().getSimpleName(),
                     remainingHubs.keySet());
            }
         }
      }
      return currentProposal;
   }

   private void ensureHubAvailability(PlacementProposal currentProposal, Set<URI> candidateHubs) {
      List<SubjectProposal> props = currentProposal.getSubjectProposals();
      // The first subject in proposal order with no hub left fails with
      // NO_FEASIBLE_PLACEMENT_SOLUTION, carrying only that subject's rejected hubs.
      for (SubjectProposal sp : props) {
         Map<URI, List<HubRank>> remainingHubs = sp.getRankData();
         if (remainingHubs.isEmpty()) {
            logger.error("Couldn''t find a hub for subject {0}, amongst hubs {1}", sp.getSubject(), candidateHubs);
            throw constructPlacementException(sp,
                  PlacementException.ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION);
         }
      }

   }

   /**
    * Populate an Affinity and Anti-Affinity group for the given subject, based on a list of affinity rules
    *
    * @param affinityRules       List of affinity rules for the current subject
    * @param subject             Current subject
    * @param affinityGroup       Empty Map for the affinity group
    * @param antiAffinityGroup   Empty Map for the anti-affinity group
    * @param placementSubjectsMap Map of subject URI to subject, used to avoid creating additional list for traversing the subjects
    */
   private void populateAffinityGroups(
         List<AffinityRule> affinityRules,
         URI subject,
         Map<URI, PlacementSubject> placementSubjectsMap,
         Map<URI, PlacementSubject> affinityGroup,
         Map<URI, PlacementSubject> antiAffinityGroup) {
      // Only HOST-scope rules that name this subject are used, and rules of any other polarity are
      // ignored. Each group gets every problem subject the rule names, including this subject.
      for (AffinityRule affinityRule : affinityRules) {
         //Has to be HOST scope, Placement scope rules don't matter
         if (affinityRule.getSubjects().contains(subject) && AffinityScopeType.HOST.equals(affinityRule.getAffinityScopeType())) {
            if (isAffinityRule(affinityRule)) {
               //Only consider subjects that are part of this problem
               for (URI affinedSubject : filterByPlacementSubject(affinityRule.getSubjects(), placementSubjectsMap)) {
                  affinityGroup.put(affinedSubject, placementSubjectsMap.get(affinedSubject));
               }
            } else if (isAntiAffinityRule(affinityRule)) {
               for (URI antiAffinedSubject : filterByPlacementSubject(affinityRule.getSubjects(), placementSubjectsMap)) {
                  antiAffinityGroup.put(antiAffinedSubject, placementSubjectsMap.get(antiAffinedSubject));
               }
            }
         }
      }
   }

   private Collection<URI> filterByPlacementSubject(Collection<URI> ruleSubjects,
                                                    Map<URI, PlacementSubject> placementSubjectsMap) {
      // Keeps the rule's subject order and drops ids that are not keys of the problem's subject
      // map.
      return ruleSubjects.stream().filter(p -> placementSubjectsMap.containsKey(p)).collect(Collectors.toList());
   }

   private boolean isAntiAffinityRule(AffinityRule affinityRule) {
      return AffinityPolarity.ANTI_AFFINITY.equals(affinityRule.getPolarity());
   }

   private boolean isAffinityRule(AffinityRule affinityRule) {
      return AffinityPolarity.AFFINITY.equals(affinityRule.getPolarity());
   }

   private void printInputProblem(List<PlacementSubject> subjects, Set<URI> hubs, Collection<AffinityRule> affinityRules) {
      // Logs each subject at info level, marked existing or new, with its type, id and
      // requirements.
      for (PlacementSubject subject : subjects) {
         logger.info("Placing {0} subject [type:{1} id:{2}] with requirements: {3}",
               subject.isExistingSubject() ? "existing" : "new",
               subject.getType(),
               subject.getId(),
               subject.getRequirements());
      }
      logger.info("Candidate hubs: {0}", hubs);
      logger.info("AffinityRules: {0}", affinityRules);
   }

   /**
    * Call ranker if more than one hub remains, otherwise take the only hub.
    * The first ranked hub is chosen.
    *
    * @param currentAssignments
    * @param subject
    * @param remainingHubs
    */
   private URI invokeRanker(Map<PlacementSubject, SubjectAssignment> currentAssignments,
                            PlacementSubject subject,
                            Map<URI, List<HubRank>> remainingHubs) {
      // The ranker is consulted only with two or more hubs. Its first result is chosen, so the
      // ranker must return hubs that are keys of remainingHubs.
      Collection<URI> rankedHubs = null;
      if (remainingHubs.size() > 1) {
         if (hubRanker != null) {
            rankedHubs = hubRanker.rankHubs(currentAssignments, subject, remainingHubs);
         } else {
            logger.warn("No ranker found: cannot distinguish amongst candidate hubs");
            rankedHubs = remainingHubs.keySet();
         }
      } else {
         logger.info("Candidate hub set size: 1, No need to run ranker");
         rankedHubs = remainingHubs.keySet();
      }
      Iterator<URI> iter = rankedHubs.iterator();
      // The assertion checks only when assertions are enabled. Upstream checks keep the map
      // non-empty; an empty one would make next() throw NoSuchElementException.
      assert (iter.hasNext() == true);
      return iter.next();
   }

   /**
    * Get assignment from chosen hub.
    */
   private SubjectAssignment createAssignmentFromChosenHub(
         PlacementSubject subject,
         Map<URI, List<HubRank>> remainingHubs,
         URI chosenHub) {
      // Collects the fabric data of every rank entry for the chosen hub; chosenHub must be a key
      // of remainingHubs, or the lookup returns null.
      List<FabricData> fabricData = new ArrayList<>();
      for (HubRank hubrank : remainingHubs.get(chosenHub)) {
         fabricData.add(hubrank.getFabricData());
      }
      // The assignment records the subject id, its reservation URI, the chosen hub and that fabric
      // data.
      SubjectAssignment assignment =
            new SubjectAssignmentData(
                  subject.getId(),
                  subject.getReservationUri(),
                  chosenHub,
                  fabricData);
      logger.debug("Assigning subject {0} to hub {1}", subject, chosenHub);
      return assignment;
   }

}
