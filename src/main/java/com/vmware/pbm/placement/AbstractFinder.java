/*
 * Narrows a set of candidate hubs to those that meet every handled requirement of one placement
 * subject. findHubs converts the proposal's subject and fetches the properties named by
 * getPropertiesToFetch for all hubs in one catalog call. It then asks findHandlerForRequirement
 * for a handler per requirement and drops each hub that handler rejects. Handlers see the hub's
 * properties and the subjects already assigned to that hub. Static helpers cast catalog values and
 * total the capacity that assigned subjects already reserve.
 */
package com.vmware.pbm.placement;

import com.vmware.pbm.placement.impl.PlacementUtil;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.vcloud.common.diagnostics.Diagnostics;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.impl.ApiConversionUtils;
import com.vmware.vcloud.placement.requirements.CapacityRequirement;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract  class AbstractFinder implements PlacementHubFinder {

   private final ResourceCatalog catalog;
   private final Logger logger;

   /**
    * The catalog is queried once per findHubs call, before any requirement is checked.
    */
   protected AbstractFinder(ResourceCatalog catalog) {
      this.catalog = catalog;
      // The logger is named after the runtime subclass, so log lines show the concrete finder.
      this.logger = LoggerHelper.getLogger(this.getClass().getName());
   }

   /**
    * Returning false removes the hub from the working set; the property map passed in is whatever
    * the converted map holds for that hub.
    */
   protected interface RequirementHandler {
      public boolean HandleRequirement(Requirement<?> requirement,
            Map<String, Object> availablePropertyMap,
            Collection<PlacementSubject> assignments);
   }

   /**
    * Handlers can only read properties named here, since this is the single fetch made per
    * findHubs call.
    */
   protected abstract Set<String> getPropertiesToFetch();

   /**
    * A null result means the requirement is skipped and never narrows the hub set.
    */
   protected abstract RequirementHandler findHandlerForRequirement(Requirement<?> requirement);

   @Override
   @Diagnostics
   public Set<URI> findHubs(Set<URI> hubs, Set<SubjectAssignment> currentAssignment,
         SubjectProposal subject) {

      // These checks run only with assertions enabled; otherwise an empty hubs set simply yields
      // an empty result.
      assert hubs != null;
      assert hubs.size() > 0;

      PlacementSubject placementSubject = ApiConversionUtils.convertOPtoT2PlacementSubject(subject.getSubject());
      // Works on a copy so that removing hubs never changes the caller's set.
      Set<URI> workingSet = new HashSet<URI>(hubs);

      Map<URI, Map<String, Object>> properties =
            PlacementUtil.convertToPropertyMap(catalog.retrieveProperty(workingSet,
                  getPropertiesToFetch()));

      // Iterate through the requirements and reduce the working set one requirement at a time
      for (Requirement<?> requirement : placementSubject.getRequirement()) {
         RequirementHandler handler = findHandlerForRequirement(requirement);
         if (handler == null) {
            continue;
         }

         // Run through each hub in the working set and check whether it satisfies the
         // requirement
         Iterator<URI> iter = workingSet.iterator();
         while (iter.hasNext()) {
            URI hub = iter.next();
            // Rebuilt for every hub and requirement by scanning all current assignments.
            Collection<PlacementSubject> assignmentsForHub =
                  getAssignmentsForHub(currentAssignment, hub);

            boolean reqSatisfied =
                  handler.HandleRequirement(requirement, properties.get(hub), assignmentsForHub);
            if (!reqSatisfied) {
               logger.debug("Removing hub {0} since it failed the requirement {1}", hub,
                     requirement);
               // Removing through the iterator avoids a ConcurrentModificationException on the set
               // being walked.
               iter.remove();
            }
         }

         // Later requirements can only remove hubs, so the loop stops once none are left; for
         // example, with hubs A and B, if the first requirement drops A and the second drops B,
         // this warns and returns an empty set.
         if (workingSet.isEmpty()) {
            logger.warn("There is no hub to satisfy the requirement: {0}", requirement);
            break;
         }
      }

      // Holds only hubs that passed every requirement that had a handler.
      return workingSet;
   }

   private Collection<PlacementSubject> getAssignmentsForHub(
         Set<SubjectAssignment> currentAssignments, URI hub) {

      // A HashSet, so subjects that are equal (same type and id for PlacementSubjectData) appear
      // once.
      Collection<PlacementSubject> assignmentsForHub = new HashSet<PlacementSubject>();

      for (SubjectAssignment assignment : currentAssignments) {
         // Matches hubs by URI equality; an assignment with a null hub throws here.
         if (assignment.getHub().equals(hub)) {
            assignmentsForHub.add(assignment.getSubject());
         }
      }
      return assignmentsForHub;
   }

   //
   // Helpers for casting and working on requirements (used by derived classes)
   //

   protected static boolean compareLong(Object availableValue, Long requestedValue) {
      // True when the requested amount is at most the available one, e.g. requested 4 and
      // available 8 gives true; a non-Long available value throws ClassCastException.
      return (requestedValue.compareTo((Long) availableValue) <= 0);
   }

   /**
    * True when every requested string is present; an empty request is always satisfied.
    */
   protected static boolean compareStringList(Object availableValue, Collection<String> requestedValue) {
      return getStringCollection(availableValue).containsAll(requestedValue);
   }

   protected static Boolean getBoolValue(Object obj) {
      // A null value also fails instanceof and throws.
      if (!(obj instanceof Boolean)) {
         throw new IllegalArgumentException("Expected Boolean type ");
      }

      return (Boolean) obj;
   }

   protected static String getStringValue(Object obj) {
      if (!(obj instanceof String)) {
         throw new IllegalArgumentException("Expected String type ");
      }

      return (String) obj;
   }

   @SuppressWarnings("unchecked")
   protected static Collection<String> getStringCollection(Object obj) {
      // Only the collection type is checked, not the element type.
      if (!(obj instanceof Collection<?>)) {
         throw new IllegalArgumentException("Expected Collection<String> type ");
      }

      return (Collection<String>) obj;
   }

   //
   // Capacity accounting helpers
   //

   private static Map<RequirementType, Collection<Requirement<?>>> arrangeByRequirementType(
         Collection<PlacementSubject> subjects) {
      // Groups the requirements of all given subjects by type, keeping every occurrence.
      Map<RequirementType, Collection<Requirement<?>>> requirementsByType =
            new HashMap<RequirementType, Collection<Requirement<?>>>();
      for (PlacementSubject subject : subjects) {
         for (Requirement<?> req : subject.getRequirement()) {
            RequirementType reqType = req.getType();
            Collection<Requirement<?>> reqListForType = requirementsByType.get(reqType);
            if (reqListForType == null) {
               reqListForType = new ArrayList<Requirement<?>>();
               requirementsByType.put(reqType, reqListForType);
            }

            reqListForType.add(req);
         }
      }

      return requirementsByType;
   }

   /**
    * Sums the values of all reqType requirements across the subjects; two subjects carrying values
    * 512 and 1024 give 1536.
    */
   protected static long getTotalCapacityForRequirementType(Collection<PlacementSubject> subjects,
         RequirementType reqType) {
      // Returns zero for no subjects without building the type map.
      if (subjects.size() == 0) {
         return 0;
      }

      Map<RequirementType, Collection<Requirement<?>>> typeToRequirements =
            arrangeByRequirementType(subjects);
      Collection<Requirement<?>> requirementsForType = typeToRequirements.get(reqType);
      long totalReservedCapacity = 0;

      if (requirementsForType == null) {
         // There are no entries for this requirement type.. Return zero
         return totalReservedCapacity;
      }

      for (Requirement<?> req : requirementsForType) {
         // With assertions off, a non-capacity requirement of this type fails at the cast below
         // instead.
         assert req instanceof CapacityRequirement;
         CapacityRequirement reservedCapacityReq = (CapacityRequirement) req;
         totalReservedCapacity += reservedCapacityReq.getValue();
      }
      return totalReservedCapacity;
   }
}
