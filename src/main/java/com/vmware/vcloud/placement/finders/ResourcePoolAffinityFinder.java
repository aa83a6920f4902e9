/*
 * Narrows and ranks candidate resource pools (hubs) for each placement subject according to its
 * affinity requirements. proposeHubs sorts each subject's requirements into resource pool,
 * datastore, custom-field host group, host group and VM group buckets, then fetches hub names once
 * and runs the matching handlers in a fixed order. Each handler removes hubs from the subject
 * proposal's rank data key set and records a RejectedHubData with a localizable message, except
 * weak resource pool affinity, which only marks surviving hubs as preferred. The datastore and
 * group handlers share handleRequirements, which reads one catalog property per hub and tests its
 * values against required and refused URI lists. chooseHub does nothing.
 */
package com.vmware.vcloud.placement.finders;

import com.vmware.pbm.placement.PlacementHubRequirement;
import com.vmware.pbm.placement.impl.PlacementUtil;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubPreference;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.LocalizableMessage;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.PlacementProposalData;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.RejectedHubData;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirement;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.requirements.VirtualMachineDatastoreAffinityRequirement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hub finder plugin that finds hubs according to resource pool
 * affinity/anti-affinity requirements.
 */
public class ResourcePoolAffinityFinder implements PlacementHubFinder {


   /**
    * Catalog property names: handleRequirements picks one of the first four by requirement type,
    * and getHubNames reads NAME.
    */
   private final static String DATASTORE = "datastore";
   private final static String CUSTOM_FIELD_HOST_GROUP = "customFieldHostGroup";
   private final static String HOST_GROUP = "hostGroup";
   private final static String VM_GROUP = "vmGroup";
   private final static String NAME = "name";

   /**
    * Single-element property sets handed to catalog.retrieveProperty, so each handler fetches only
    * the one property it tests.
    */
   private static final Set<String> resPoolDatastoreProperties =
      Collections.singleton(DATASTORE);

   private static final Set<String> resPoolHostGroupProperties =
      Collections.singleton(HOST_GROUP);

   private static final Set<String> resPoolVmGroupProperties =
      Collections.singleton(VM_GROUP);

   private static final Set<String> resPoolCustomFieldHostGroupProperties =
      Collections.singleton(CUSTOM_FIELD_HOST_GROUP);

   private static final Logger logger =
      LoggerHelper.getLogger(ResourcePoolAffinityFinder.class.getName());

   /**
    * Source of hub display names and of the per-hub datastore and group values that the filters
    * test.
    */
   private final ResourceCatalog catalog;

   /**
    * Constructor.
    *
    * @param catalog Resource catalog used for finding resources
    */
   public ResourcePoolAffinityFinder(ResourceCatalog catalog) {
      this.catalog = catalog;
   }

   /**
    * The result is built before the loop from the same subject proposals and affinity rules. The
    * handlers then change each subject proposal's rank data and rejected-hub list in place rather
    * than building new ones.
    */
   @Override
   public PlacementProposal proposeHubs(PlacementProposal currentProposal) {
      PlacementProposal result = new PlacementProposalData(
            currentProposal.getSubjectProposals(),
            currentProposal.getAffinityRules());

      for (SubjectProposal subjectProposal : currentProposal.getSubjectProposals()) {
         PlacementSubject subject = subjectProposal.getSubject();
         // Buckets are recreated for every subject, so one subject's requirements never affect
         // another subject's hubs.
         List<Requirement<?>> dsRequirements = new ArrayList<>();
         List<Requirement<?>> hostGroupRequirements = new ArrayList<>();
         List<Requirement<?>> customFieldHostGroupRequirements = new ArrayList<>();
         List<Requirement<?>> vmGroupRequirements = new ArrayList<>();
         List<URI> affineRps = new ArrayList<>();
         List<URI> antiAffineRps = new ArrayList<>();
         List<URI> weakAffineRps = new ArrayList<>();

         for (Requirement<?> requirement : subject.getRequirements()) {
            // Hub requirements are dispatched by their RequirementType, and both datastore
            // requirement classes share one bucket. Requirements of any other class are ignored by
            // this finder.
            if (requirement instanceof PlacementHubRequirement) {
               PlacementHubRequirement deployReq = (PlacementHubRequirement) requirement;
               logger.debug(
                     "Requirements for subject {0} are {1}", subject.getId(), deployReq);

               RequirementType reqType = deployReq.getType();
               if (reqType == RequirementType.ResourcePoolAffinity) {
                  AffinityType affinityType = deployReq.getAffinityType();
                  // Only the first resource pool of the requirement is used.
                  URI rpInstance = deployReq.getValue().get(0);
                  // A ResourcePoolAffinity requirement whose affinity type is none of these three
                  // is dropped without effect.
                  if (affinityType == AffinityType.STRONG_AFFINITY) {
                     affineRps.add(rpInstance);
                  } else if (affinityType == AffinityType.STRONG_ANTI_AFFINITY) {
                     antiAffineRps.add(rpInstance);
                  } else if (affinityType == AffinityType.WEAK_AFFINITY) {
                     weakAffineRps.add(rpInstance);
                  }
               } else if (reqType == RequirementType.CustomFieldHostGroupAffinity) {
                  customFieldHostGroupRequirements.add(deployReq);
               } else if (reqType == RequirementType.HostGroupAffinity) {
                  hostGroupRequirements.add(deployReq);
               } else if (reqType == RequirementType.VmGroupAffinity) {
                  vmGroupRequirements.add(deployReq);
               } else {
                  // An unexpected hub requirement type aborts the whole call, even though earlier
                  // subjects in the loop may already have been changed.
                  throw new IllegalArgumentException(
                        "Invalid RequirementType: " + reqType.toString());
               }
            } else if (requirement instanceof DatastoreAffinityRequirement
                  || requirement instanceof VirtualMachineDatastoreAffinityRequirement) {
               dsRequirements.add(requirement);
            }
         }

         // Names are looked up for every hub in the rank data before any filtering, so every
         // handler can name the hubs it rejects.
         Map<URI, String> hubNames =
            getHubNames(subjectProposal.getRankData().keySet());

         // Order matters: each handler sees only the hubs left by the ones before it. For example,
         // a weak-affinity preference is applied only to hubs that survived the datastore filter
         // and the strong resource pool rules.
         if (dsRequirements.size() > 0) {
            handleDatastoreRequirement(dsRequirements, subjectProposal, hubNames);
         }
         if (affineRps.size() > 0 || antiAffineRps.size() > 0 || weakAffineRps.size() > 0) {
            handleResourcePoolRequirement(affineRps, antiAffineRps, weakAffineRps,
                  subjectProposal, hubNames);
         }

         if (customFieldHostGroupRequirements.size() > 0) {
            handleCustomFieldHostGroupRequirements(customFieldHostGroupRequirements,
                  subjectProposal, hubNames);
         }

         if (hostGroupRequirements.size() > 0) {
            handleHostGroupRequirements(hostGroupRequirements, subjectProposal, hubNames);
         }

         if (vmGroupRequirements.size() > 0) {
            handleVmGroupRequirements(vmGroupRequirements, subjectProposal, hubNames);
         }
      }

      return result;
   }

   /**
    * Asks the catalog for the name property of every given hub and flattens the result to hub to
    * name. Every requested hub must appear in the converted property map, or properties.get(hub)
    * yields null and the lookup fails. The returned map cannot be modified.
    */
   private Map<URI, String> getHubNames(Set<URI> hubs) {
      Map<URI, Map<String, Object>> properties = PlacementUtil.convertToPropertyMap(
            catalog.retrieveProperty(hubs, new HashSet<String>(Arrays.asList(NAME))));
      Map<URI, String> hubNames = new HashMap<>();
      for (URI hub : hubs) {
         hubNames.put(hub, (String) properties.get(hub).get(NAME));
      }
      return Collections.unmodifiableMap(hubNames);
   }

   /**
    * Applies the resource pool rules in three steps: anti-affinity, then strong affinity, then
    * weak affinity. Example: rank data {P1,P2,P3}, anti [P2], strong [P1,P2]. P2 is removed and
    * rejected first, then P3 is rejected for not being affine, leaving P1. P2 is not rejected a
    * second time because it is already gone when the strong loop runs.
    */
   private void handleResourcePoolRequirement(List<URI> affineRps, List<URI> antiAffineRps,
         List<URI> weakAffineRps, SubjectProposal proposal, Map<URI, String> hubNames) {

      if (antiAffineRps.size() > 0) {
         for (URI hub : antiAffineRps) {
            // The removal and the rejection record happen whether or not the anti-affine pool was
            // actually a candidate.
            proposal.getRankData().remove(hub);
            logger.debug("Rejecting hub {0} because it violates anti-affinity rule", hub);
            LocalizableMessage message = new LocalizableMessage(getClass(),
                  "RejectedHub.AntiAffinityRuleViolation", determineHubName(hubNames, hub));
            RejectedHubData data =
               new RejectedHubData(proposal.getSubject().getId(), hub, message, null);
            proposal.getRejectedHubs().add(data);
         }
      }

      if (affineRps.size() > 0) {
         logger.debug("Retaining {0} because of AffinityRequirement", affineRps);
         // Removing through the key set iterator drops rank entries during iteration without a
         // ConcurrentModificationException.
         Iterator<URI> it = proposal.getRankData().keySet().iterator();
         while (it.hasNext()) {
            URI hub = it.next();
            // With several strong affinities, a hub is kept if it matches any one of them, not all
            // of them.
            if (!affineRps.contains(hub)) {
               it.remove();
               logger.debug("Rejecting hub {0} because it violates affinity rule", hub);
               LocalizableMessage message = new LocalizableMessage(getClass(),
                     "RejectedHub.AffinityRuleViolation",
                     determineHubName(hubNames, hub));
               RejectedHubData data =
                  new RejectedHubData(proposal.getSubject().getId(), hub, message, null);
               proposal.getRejectedHubs().add(data);
            }
         }
      }

      // A key set is a live view of the rank map, so it reflects the removals above and the
      // contents logged at the end.
      Set<URI> proposedHubs = proposal.getRankData().keySet();
      if (weakAffineRps.size() > 0) {
         logger.debug("Marking resourcePools {0} as preferred because of AffinityRequirement",
               weakAffineRps);
         for (URI hub : weakAffineRps) {
            // Only hubs still present are marked, so weak affinity never brings back a hub
            // rejected by the strong or anti-affinity rules.
            if (proposedHubs.contains(hub)) {
               HubRank hubRank = proposal.getHubRank(hub, "Central-Affinity-Finder");
               hubRank.setPreference(HubPreference.PREFER_HUB);
            }
         }
      }
      logger.debug("Candidate resource pools remaining after handling resource pool affinity "
            + "requirements: {0}", proposedHubs);
   }

   /**
    * Falls back to the URI fragment when the catalog gave no name. For example, a hub URI ending
    * in "#rp-7" with no name is shown as "rp-7". Returns null for a null hub.
    */
   private String determineHubName(Map<URI, String> hubNames, URI hub) {
      String hubName = hubNames.get(hub);
      if (hubName == null && hub != null) {
         hubName = hub.getFragment();
      }
      return hubName;
   }

   /**
    * This wrapper and the three below pass their list to handleRequirements, together with the
    * property set and RequirementType that select the tested property and the message keys.
    */
   private void handleDatastoreRequirement(List<Requirement<?>> dsRequirements,
         SubjectProposal proposal, Map<URI, String> hubNames) {
      handleRequirements(dsRequirements, proposal, hubNames,
         resPoolDatastoreProperties, RequirementType.DatastoreAffinity);
   }

   private void handleHostGroupRequirements(List<Requirement<?>> hostGroupRequirements,
         SubjectProposal proposal, Map<URI, String> hubNames) {
      handleRequirements(hostGroupRequirements, proposal, hubNames,
            resPoolHostGroupProperties, RequirementType.HostGroupAffinity);
   }

   private void handleCustomFieldHostGroupRequirements(
         List<Requirement<?>> hostGroupRequirements, SubjectProposal proposal,
         Map<URI, String> hubNames) {
      handleRequirements(hostGroupRequirements, proposal, hubNames,
            resPoolCustomFieldHostGroupProperties, RequirementType.CustomFieldHostGroupAffinity);
   }

   private void handleVmGroupRequirements(List<Requirement<?>> vmGroupRequirements,
         SubjectProposal proposal, Map<URI, String> hubNames) {
      handleRequirements(vmGroupRequirements, proposal, hubNames,
            resPoolVmGroupProperties, RequirementType.VmGroupAffinity);
   }

   /**
    * Removes each proposed hub whose property values miss a required list, or reach only refused
    * values, and records why. It works on the rank data key set directly, so removals shrink the
    * subject's candidates.
    */
   private void handleRequirements(List<Requirement<?>> requirements,
         SubjectProposal proposal, Map<URI, String> hubNames,
         Set<String> rpPropertySet, RequirementType requirementType) {
      Set<URI> proposedHubs = proposal.getRankData().keySet();
      // With no candidates there is nothing to filter, and the catalog call is skipped.
      if (proposedHubs == null || proposedHubs.isEmpty()) {
         return;
      }

      Map<URI, Map<String, Object>> properties = PlacementUtil.convertToPropertyMap(
            catalog.retrieveProperty(proposedHubs, rpPropertySet));

      // Each requirement contributes its whole URI list as one element, so requirements with equal
      // lists collapse into one check.
      Set<List<URI>> refusedResourceSet   = new HashSet<>();
      Set<List<URI>> retainedResourceSet  = new HashSet<>();
      populateRetainedAndRefusedResourceSets(requirements, refusedResourceSet, retainedResourceSet);
      String rpProperty;
      final String localizableMessageKeyAffinity;
      final String localizableMessageKeyAntiAffinity;
      // Datastore rules have their own message keys, while the three group types share the VM-host
      // keys. Any type not listed falls into the VM group branch.
      if (RequirementType.DatastoreAffinity == requirementType) {
         rpProperty                        = DATASTORE;
         localizableMessageKeyAffinity     = "RejectedHub.DatastoreAffinityRuleViolation";
         localizableMessageKeyAntiAffinity = "RejectedHub.DatastoreAntiAffinityRuleViolation";
      } else if (RequirementType.CustomFieldHostGroupAffinity == requirementType) {
         rpProperty = CUSTOM_FIELD_HOST_GROUP;
         localizableMessageKeyAffinity     = "RejectedHub.VmHostAffinityRuleViolation";
         localizableMessageKeyAntiAffinity = "RejectedHub.VmHostAntiAffinityRuleViolation";
      } else if (RequirementType.HostGroupAffinity == requirementType) {
         rpProperty = HOST_GROUP;
         localizableMessageKeyAffinity     = "RejectedHub.VmHostAffinityRuleViolation";
         localizableMessageKeyAntiAffinity = "RejectedHub.VmHostAntiAffinityRuleViolation";
      } else {
         rpProperty = VM_GROUP;
         localizableMessageKeyAffinity     = "RejectedHub.VmHostAffinityRuleViolation";
         localizableMessageKeyAntiAffinity = "RejectedHub.VmHostAntiAffinityRuleViolation";

      }

      Iterator<URI> iterator = proposedHubs.iterator();

      while (iterator.hasNext()) {
         URI currentRp = iterator.next();

         // Every proposed hub must have an entry in the property map. A missing property value
         // counts as reaching no resources.
         Map<String, Object> rpPropertyMap = properties.get(currentRp);
         Object list = rpPropertyMap.get(rpProperty);
         Set<URI> availableResourceSet =
            list == null ?
               Collections.<URI>emptySet() :
               new HashSet<URI>((Collection<URI>)list);

         // Strong affinity is checked first, so a hub that fails both tests gets only the affinity
         // rejection.
         boolean hasAllRetainedResources =
            hasSufficientRetainedResources(availableResourceSet, retainedResourceSet);
         // This call empties refused values out of availableResourceSet. That set is a fresh copy
         // per hub, so the catalog result is not changed.
         boolean hasOnlyRefusedResources =
            hasOnlyRefusedResources(availableResourceSet, refusedResourceSet);
         if(!hasAllRetainedResources) {
            logger.debug("Removing resourcePool {0} since it doesn''t have access to affined"
                  + " {1} {2}",
                  currentRp, rpProperty, retainedResourceSet);
            iterator.remove();
            LocalizableMessage message = new LocalizableMessage(getClass(),
                  localizableMessageKeyAffinity, retainedResourceSet);
            RejectedHubData data =
               new RejectedHubData(proposal.getSubject().getId(), currentRp, message, null);
            proposal.getRejectedHubs().add(data);
         } else if(hasOnlyRefusedResources) {
            logger.debug("Removing resourcePool {0} since it can only access refused {1} {2}",
                  currentRp, rpProperty, refusedResourceSet);
            iterator.remove();
            LocalizableMessage message = new LocalizableMessage(getClass(),
                  localizableMessageKeyAntiAffinity, refusedResourceSet);
            RejectedHubData data =
               new RejectedHubData(proposal.getSubject().getId(), currentRp, message, null);
            proposal.getRejectedHubs().add(data);
         }
      }
      logger.debug("Candidate resource pools remaining after handling {0} affinity "
            + "requirements: {1}", rpProperty, proposedHubs);
   }

   /**
    * Splits requirements into refused and required URI lists. Strong anti-affinity values become
    * refused and strong affinity values become required, while weak or other types add nothing. A
    * VM datastore requirement is flattened into its optional home requirement plus its disk
    * requirements.
    */
   private void populateRetainedAndRefusedResourceSets(
         List<Requirement<?>> requirements, Set<List<URI>> refusedResourceSet,
         Set<List<URI>> retainedResourceSet) {
      for (Requirement<?> req : requirements) {
         if (req instanceof PlacementHubRequirement) {
            PlacementHubRequirement hubReq = (PlacementHubRequirement) req;
            AffinityType affinityType = hubReq.getAffinityType();
            if (affinityType == AffinityType.STRONG_ANTI_AFFINITY) {
               refusedResourceSet.add(hubReq.getValue());
            } else if (affinityType == AffinityType.STRONG_AFFINITY) {
               retainedResourceSet.add(hubReq.getValue());
            }
         } else if (req instanceof DatastoreAffinityRequirement) {
            DatastoreAffinityRequirement dsReq = (DatastoreAffinityRequirement) req;
            AffinityType affinityType = dsReq.getAffinityType();
            if (affinityType == AffinityType.STRONG_ANTI_AFFINITY) {
               refusedResourceSet.add(dsReq.getValue());
            } else if (affinityType == AffinityType.STRONG_AFFINITY) {
               retainedResourceSet.add(dsReq.getValue());
            }
         } else if (req instanceof VirtualMachineDatastoreAffinityRequirement) {
            VirtualMachineDatastoreAffinityRequirement vmReq =
               (VirtualMachineDatastoreAffinityRequirement) req;
            List<DatastoreAffinityRequirement> dsReqs = new ArrayList<>();
            if (vmReq.getVmHomeDatastoreRequirement() != null) {
               dsReqs.add(vmReq.getVmHomeDatastoreRequirement());
            }
            // getDiskDatastoreRequirements must be non-null. Each disk's requirement is treated
            // the same as a standalone datastore requirement.
            dsReqs.addAll(vmReq.getDiskDatastoreRequirements().values());

            for (DatastoreAffinityRequirement dsReq : dsReqs) {
               AffinityType affinityType = dsReq.getAffinityType();

               if (affinityType == AffinityType.STRONG_ANTI_AFFINITY) {
                  refusedResourceSet.add(dsReq.getValue());
               } else if (affinityType == AffinityType.STRONG_AFFINITY) {
                  retainedResourceSet.add(dsReq.getValue());
               }
            }
         }
      }
   }

   /**
    * True only if every required list shares at least one URI with the hub's available values.
    * Example: available {D1,D2}, required {[D1,D3],[D4]}. The first list matches through D1, the
    * second matches nothing, so the result is false. An empty required set gives true.
    */
   private boolean hasSufficientRetainedResources(
         Set<URI> availableResources, Set<List<URI>> retainedResourceSet) {
      for(List<URI> affinityList : retainedResourceSet) {
         boolean currentResourceMatch = false;
         // The loop keeps scanning after a match, which does not change the result.
         for(URI currentUri : affinityList) {
            if(availableResources.contains(currentUri)) {
               currentResourceMatch = true;
            }
         }
         if(!currentResourceMatch) {
            return false;
         }
      }
      return true;
   }

   /**
    * Checks whether availableResources, after removing refusedResourceSet, is empty.
    * The refused resources are removed from availableResources.
    */
   private boolean hasOnlyRefusedResources(
         Set<URI> availableResources, Set<List<URI>> refusedResourceSet) {
      // A hub is rejected only when every resource it reaches is refused. For available {A,B} and
      // refused {[A]}, B remains and the hub is kept. A hub with no values for the property
      // reaches no refused resource and is kept.
      boolean reachesResources = availableResources.size() != 0;
      // All refused lists are pooled. For available {A,B} and refused {[A],[B]}, nothing remains,
      // so the hub is rejected.
      for(List<URI> antiAffinityList : refusedResourceSet) {
         availableResources.removeAll(antiAffinityList);
      }
      return reachesResources && availableResources.size() == 0;
   }

   /**
    * This finder only removes or prefers hubs in proposeHubs, and the final choice is left to
    * other finders.
    */
   @Override
   public void chooseHub(SubjectAssignment subjectAssignment, List<URI> candidateHubs) {

   }
}
