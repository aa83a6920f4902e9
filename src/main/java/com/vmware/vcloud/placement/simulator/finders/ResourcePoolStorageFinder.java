/*
 * Filters the resource-pool hubs of each subject proposal by free storage, either in total or
 * within a named storage tier. For each accepted hub it records how much storage is used as a
 * storage rank metric. proposeHubs fetches storage properties once for the whole proposal's
 * candidate hubs, then walks every capacity requirement of every subject. A StorageMB requirement
 * is turned into a wildcard-tier profile requirement, a StorageTier one is used as it is, and both
 * go through handleStorageProfileCapacityRequirement. A failing hub is removed from the key set of
 * the subject's rank data and recorded as rejected with a localized message.
 */
package com.vmware.vcloud.placement.simulator.finders;

import com.vmware.pbm.placement.impl.PlacementUtil;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.LocalizableMessage;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.PlacementProposalData;
import com.vmware.vcloud.placement.api.RejectedHubData;
import com.vmware.vcloud.placement.api.ResourceRankMetric;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.requirements.CapacityRequirement;
import com.vmware.vcloud.placement.requirements.ProfileRequirement;
import com.vmware.vcloud.placement.requirements.ProfileRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourcePoolStorageFinder implements PlacementHubFinder {
    private static final Logger logger = LoggerHelper.getLogger(ResourcePoolStorageFinder.class.getName());

    //property keys
    private static final String STORAGE_FREE_MB = "storageMB";
    private static final String STORAGE_TIER = "storageTier";
    private static final String STORAGE_TOTAL_MB = "storageTotalMB";
    private static final String NAME = "name";

    /**
     * The finder label passed to getHubRank when the storage metric is recorded.
     */
    public static final String FN_STORAGE = "fabric-storage";

    /**
     * The wildcard tier name. A requirement naming it is checked against the hub's total free
     * storage instead of a tier entry.
     */
    private static final String ANY_STORAGE_CLASS_NAME = "*";
    private static final Set<String> RESOURCE_POOL_STORAGE_PROPERTIES =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(STORAGE_FREE_MB, STORAGE_TOTAL_MB, STORAGE_TIER, NAME)));
    private final ResourceCatalog resourceCatalog;

    public ResourcePoolStorageFinder(ResourceCatalog catalog) {
        resourceCatalog = catalog;
    }

    @Override
    public PlacementProposal proposeHubs(PlacementProposal proposal) {
        // The storage properties are fetched once for the proposal's candidate hubs and shared
        // read-only by all subjects. Every hub in a subject's rank data needs an entry, because
        // its properties are read without a null check.
        PlacementProposal result = new PlacementProposalData(proposal.getSubjectProposals(),
                                                             proposal.getAffinityRules());
        
        //fill resource pools attributes for each proposal from finders
        Map<URI, Map<String, Object>> hubProperties = Collections.unmodifiableMap(PlacementUtil.convertToPropertyMap(resourceCatalog.retrieveProperty(new HashSet<URI>(proposal.getCandidateHubs()),
                                                                                                           RESOURCE_POOL_STORAGE_PROPERTIES)));
        
        //process each proposal
        for (SubjectProposal subjectProposal : result.getSubjectProposals()) {
            //process requirements
            for (Requirement<?> requirement : subjectProposal.getSubject().getRequirements()) {
                // Only capacity requirements count here. handleCapacityRequirement then skips any
                // that are neither StorageTier nor StorageMB.
                if (!(requirement instanceof CapacityRequirement)) {
                    logger.trace("Skipping unknown requirement type: {0}", requirement);
                    continue;
                }

                //storage requirement logic
                final CapacityRequirement capacityRequirement = (CapacityRequirement)requirement;
                handleCapacityRequirement(capacityRequirement,hubProperties,subjectProposal);
            }
        }

        return result;
    }

    /**
     * An optional requirement always passes, even when capacity is unknown. Otherwise a null
     * capacity fails, and a known one passes when it is at least the requested value. Example: 500
     * MB free against a 500 MB request passes, while 499 MB fails.
     */
    private boolean checkCapacity(Long maxAvailable, ProfileRequirement profileRequirement) {
        final String requiredProfile = profileRequirement.getName();
        final Long requiredCapacity = profileRequirement.getValue();

        if (!profileRequirement.isMandatory()) {
            logger.debug("Skipping optional requirement: {0}", profileRequirement);
            return true;
        }

        if(maxAvailable != null)
            return maxAvailable.compareTo(requiredCapacity) >= 0;
        logger.error("Internal Error: Capacity not available for profile {0}", requiredProfile);
        return false;
    }

    private void handleCapacityRequirement(final CapacityRequirement capacityRequirement, final Map<URI, Map<String, Object>> hubProperties, final SubjectProposal subjectProposal){

        final ProfileRequirement profileRequirement;
        // A StorageTier requirement must already be a ProfileRequirement, or the cast below throws
        // ClassCastException.
        if (capacityRequirement.getType() == RequirementType.StorageTier ) {
            assert(capacityRequirement instanceof ProfileRequirement);
            profileRequirement = (ProfileRequirement)capacityRequirement;
        }else if(capacityRequirement.getType() == RequirementType.StorageMB) {
            logger.debug("Converting storage capacity requirement to Storage Profile requirement within the {0} profile", ANY_STORAGE_CLASS_NAME);
            // Converts a plain StorageMB requirement into a wildcard-tier profile requirement with
            // the same value, so it is checked against the hub's total free storage.
            profileRequirement = new
                ProfileRequirementData(RequirementType.StorageTier, capacityRequirement.getValue(), ANY_STORAGE_CLASS_NAME,!capacityRequirement.isMandatory());
        }else{
            profileRequirement =null;
            logger.debug("Skipping non-storage requirements: {0}", capacityRequirement.getType());
            return;
        }

        handleStorageProfileCapacityRequirement(profileRequirement,hubProperties,subjectProposal);
    }

    private void handleStorageProfileCapacityRequirement(final ProfileRequirement profileRequirement, final Map<URI, Map<String, Object>> hubProperties, final SubjectProposal subjectProposal){
        final String requiredProfile = profileRequirement.getName();
        assert(requiredProfile != null);
        // anyProfile decides whether free storage comes from the overall free property or from the
        // matching tier entry.
        final boolean anyProfile = ANY_STORAGE_CLASS_NAME.equals(requiredProfile);

        // Hubs are removed through this key set's iterator. Each later requirement of the same
        // subject therefore sees only the hubs that survived the earlier ones.
        Set<URI> hubs = subjectProposal.getRankData().keySet();
        for(Iterator<URI> hubsIter = hubs.iterator();hubsIter.hasNext();){
            final URI hub = hubsIter.next();
            // Starting at 0 and false means that a hub lacking the requested tier is rejected, and
            // its message reports 0 MB available.
            Long storageFreeMb = 0l;
            boolean fulfillsRequirement = false;
            if (!anyProfile) {
                //check if storage with requiredCapacity is available in the hub for the specific profile
                logger.debug("Required profile: {0}", requiredProfile);

                // The tier property is expected to be a collection of (tier name, free MB) pairs.
                // Only the first pair whose name matches is checked.
                Collection<Pair<String, Long>> profileAndCapacitiesForHub = (Collection<Pair<String, Long>>)hubProperties.get(hub).get(STORAGE_TIER);

                //iterate through the profiles and capacities supported in the hub
                for(Pair<String, Long> profileAndCapacity : profileAndCapacitiesForHub){
                    String profileAvailable = profileAndCapacity.getFirst();
                    if(!profileAvailable.equals(requiredProfile)){
                        logger.trace("Skipping requirement because it does not match the required profile. Required profile: {0}, profile under evaluation: {1}", requiredProfile,
                                     profileAvailable);
                        continue;
                    }

                    storageFreeMb = profileAndCapacity.getSecond();
                    fulfillsRequirement = checkCapacity(storageFreeMb,profileRequirement);
                    break;
                }
            }else{
                //check if storage capacity is available and add to ranking
                logger.debug("Required profile matches any profile: {0}", requiredProfile);
                storageFreeMb = (Long)hubProperties.get(hub).get(STORAGE_FREE_MB);
                fulfillsRequirement = checkCapacity(storageFreeMb,profileRequirement);
            }
            if (!fulfillsRequirement) {
                hubsIter.remove();
                // The message arguments are, in order, the hub name, the tier name, the free MB
                // and the requested MB.
                String hubName = (String)hubProperties.get(hub).get(NAME);
                logger.debug("Rejecting hub {0} because it doesn''t have enough ''{1}'' storage capacity: requested - {2} MB, available - {3} MB", hub, profileRequirement.getName(),
                             profileRequirement.getValue(), storageFreeMb);
                LocalizableMessage message = new LocalizableMessage(this.getClass(),
                                                                       "RejectedHub.NotEnoughStorage",
                                                                       hubName,
                                                                       profileRequirement.getName(),
                                                                       storageFreeMb,
                                                                       profileRequirement.getValue());
                rejectHub(subjectProposal,hub,message);
                continue;
            } else {
                //rank the hub
                Long storageTotalMb = (Long)hubProperties.get(hub).get(STORAGE_TOTAL_MB);
                // A hub without a total is neither rejected nor ranked. It stays among the
                // candidates with no storage metric.
                if(storageTotalMb==null){
                    logger.error("STORAGE_TOTAL_MB property is null");
                    continue;
                }
                // Used storage is the hub's total minus the free value that was checked. Example:
                // a total of 10000 MB with 2500 MB free records 7500 used out of 10000.
                ResourceRankMetric storageUsed = new ResourceRankMetric("storage",storageTotalMb-storageFreeMb,storageTotalMb);
                logger.debug("Accepting hub {0}: requested - {1} MB of ''{2}'', available - {3} MB",
                             hub, profileRequirement.getValue(), profileRequirement.getName(), storageTotalMb);

                HubRank hubRank = subjectProposal.getHubRank(hub, FN_STORAGE);
                // Expects at most one storage metric per hub for a subject. A second storage
                // requirement that accepts the same hub would add another, which this assert flags
                // only when assertions are enabled.
                assert(hubRank.getRankMetric("storage")==null);
                hubRank.getRankMetrics().add(storageUsed);
            }
        }


    }

    /**
     * Records the rejection against the subject's id. The caller has already removed the hub from
     * the ranked set.
     */
    private void rejectHub(SubjectProposal subjectProposal, URI hub, LocalizableMessage message) {
        RejectedHubData data = new RejectedHubData(subjectProposal.getSubject().getId(), hub, message, null);
        subjectProposal.getRejectedHubs().add(data);
    }

    /**
     * Does nothing. This finder only filters and ranks hubs.
     */
    @Override
    public void chooseHub(@SuppressWarnings("unused") SubjectAssignment assignment,
                          @SuppressWarnings("unused") List<URI> candidateHubs) {
    }
}
