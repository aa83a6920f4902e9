package com.vmware.vcloud.placement.simulator.finders;

import com.vmware.pbm.placement.impl.PlacementUtil;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.LocalizableMessage;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.PlacementProposalData;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.RejectedHubData;
import com.vmware.vcloud.placement.api.SubjectProposal;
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

/**
 * Base class for most finders
 */
public abstract class AbstractFinder implements PlacementHubFinder {

    private final ResourceCatalog catalog;
    private final Logger logger;
    protected static interface RequirementHandler {
        /**
         * Filter out any hubs that are no longer suitable for handling the requirement
         * Performs any additional precessing necessary for a requirement
         * @param requirement the requirement being evaluated
         * @param hubProperties the properties of the hub being evaluated
         * @param currentAssignments a subset of the current list of assignments that applies to this hub for this placement cycle
         * @return true if the hub still satisfies the requirement
         */
        boolean HandleRequirement(Requirement<?> requirement,
                                  Map<String, Object> hubProperties,
                                  Collection<PlacementSubject> currentAssignments );
    }

    /**
     * The logger is named after the runtime subclass, so log lines show which concrete finder
     * rejected a hub.
     */
    protected AbstractFinder(ResourceCatalog catalog) {
        this.catalog = catalog;
        this.logger = LoggerHelper.getLogger(getClass().getName());
    }
    
    protected abstract Set<String> getPropertiesToFetch();
    
    protected abstract RequirementHandler findHandlerForRequirement(Requirement<?> req);
    
    final private static String NAME = "name";
    /**
     * Narrows the subject's ranked hubs to those meeting every handled requirement. Hubs are
     * removed from the set returned by getRankData().keySet(), and that same set is ranked and
     * returned.
     */
    private Set<URI> getCandidateHubs(SubjectProposal proposal, Collection<PlacementSubject> currAssignmentsForHub) {

        // Start from the ranked hubs of the proposal
        // and remove ones that do not meet the requirements
        PlacementSubject subj = proposal.getSubject();
        Set<URI> candidateHubs = proposal.getRankData().keySet();
        // Properties are fetched once, for the handlers and for setHubRanks, even when no
        // requirement of the subject has a handler. With no candidate hub they stay null.
        Map<URI, Map<String, Object>> properties = null;
        if(!candidateHubs.isEmpty()) {
            // This is a copy because the subclass may return an unmodifiable set. The name is
            // added so a rejection message can show the hub name.
            Set<String> propertiesToFetch = new HashSet<String>(getPropertiesToFetch());
            propertiesToFetch.add(NAME);
            // Fetched for all candidate hubs in one call, before any hub is removed.
            properties = PlacementUtil.convertToPropertyMap(catalog.retrieveProperty(new HashSet<URI>(candidateHubs), 
                                                                                     propertiesToFetch));
        }
        
        for(Iterator<URI> hubIter=candidateHubs.iterator(); hubIter.hasNext(); ) {
            URI hub = hubIter.next();
            assert(! proposal.wasHubRejected(hub));
            
            for(Requirement<?> req : subj.getRequirements()) {
                // A null handler means this finder does not judge that requirement, so it neither
                // passes nor fails the hub.
                RequirementHandler handler = findHandlerForRequirement(req);
                if(handler == null) {
                    continue;
                }
                
                Map<String, Object> hubProperties = properties.get(hub);
                // The same assignment list is passed for every hub of this subject.
                boolean reqSatisfied = handler.HandleRequirement( req, hubProperties, currAssignmentsForHub);
                if( !reqSatisfied ) {
                    logger.debug("Removing hub {0} since it failed the requirement {1}", hub, req);
                
                    //Remove hub from candidate hub list
                    hubIter.remove();
                    String hubName = (String)hubProperties.get(NAME);
                    LocalizableMessage message = new LocalizableMessage(getClass(), 
                                                                           "RejectedHub.RequirementNotMet",
                                                                           hubName,
                                                                           req.toString());
                    RejectedHubData data = new RejectedHubData(subj.getId(), hub, message, null);
                    proposal.getRejectedHubs().add(data);
                    // The first failing requirement rejects the hub and ends its checks, so each
                    // hub gets at most one rejection record.
                    break;
                }
            }
        }

        // setHubRanks sees only the hubs that survived filtering.
        setHubRanks(proposal, candidateHubs, properties);
        return candidateHubs;
    }
    
    protected abstract void setHubRanks(SubjectProposal proposal, Set<URI> candidateHubs, Map<URI, Map<String, Object>> properties);

    /**
     * availableValue must be a Long. Equal values pass: available 2000 with 2000 requested gives
     * true, and 2001 requested gives false.
     */
    protected static boolean compareLong(Object availableValue, Long requestedValue) {
        // succeeds only if the requested value does not exceed the available value
        return(requestedValue.compareTo((Long)availableValue) <= 0);
        
    }
    
    /**
     * True when every requested string appears in the available collection. An empty request
     * always passes.
     */
    protected static boolean compareStringList(Object availableValue, Collection<String> requestedValue) {
        return getStringCollection(availableValue).containsAll(requestedValue);
    }

    /**
     * Checks the type so a wrong or null property fails with IllegalArgumentException rather than
     * ClassCastException. The same holds for the two helpers below.
     */
    protected static Boolean getBoolValue(Object obj) {
        if(!(obj instanceof Boolean)) {
            throw new IllegalArgumentException("Expected Boolean type ");
        }
        return (Boolean)obj;
    }
    
    protected static String getStringValue(Object obj) {
        if(!(obj instanceof String)) {
            throw new IllegalArgumentException("Expected String type ");
        }
        return (String)obj;
    }
    
    protected static Collection<String> getStringCollection(Object obj) {
        if(!(obj instanceof Collection<?>)) {
            throw new IllegalArgumentException("Expected Collection<String> type ");
        }
        return(Collection<String>) obj;
    }
    
    /**
     * Groups the requirements of all subjects by type. Duplicates are kept and list order follows
     * subject order.
     */
    private static Map<RequirementType, Collection<Requirement<?>>> arrangeByRequirementType(Collection<PlacementSubject> subjects) {
        Map<RequirementType, Collection<Requirement<?>>> requirementsByType = new HashMap<RequirementType, Collection<Requirement<?>>>();
        for(PlacementSubject sub : subjects) {
            for(Requirement<?> req : sub.getRequirements()) {
                RequirementType reqType = req.getType();
                Collection<Requirement<?>> reqListForType = requirementsByType.get(reqType);
                if(reqListForType == null) {
                    reqListForType = new ArrayList<Requirement<?>>();
                    requirementsByType.put(reqType, reqListForType);
                }
                reqListForType.add(req);            
            }
        }
        return requirementsByType;
    }
    
    /**
     * Sums the Long values of all requirements of one type. For example, two assigned subjects
     * each with MemoryMBMin 1024 give 2048. No subjects, or no requirement of that type, gives 0.
     */
    protected static long getTotalCapacityForRequirementType(Collection<PlacementSubject> subjects, RequirementType reqType) {
        if(subjects.size() == 0) {
            return 0L;
        }
        
        // Requirements of the given type are assumed to be capacity requirements
        Map<RequirementType, Collection<Requirement<?>>> typeToRequirements = arrangeByRequirementType(subjects);
        Collection<Requirement<?>> requirementsForType = typeToRequirements.get(reqType);
        long totalRequiredCapacity = 0;
        if(requirementsForType != null) { 
                for(Requirement<?> req : requirementsForType) { 
                    // The assertion only runs when asserts are enabled. Otherwise a requirement
                    // that is not a CapacityRequirement fails at the cast.
                    assert(req instanceof CapacityRequirement);
                    CapacityRequirement reservedCapacityReq = (CapacityRequirement)req;
                    totalRequiredCapacity+= reservedCapacityReq.getValue();
                }
        }
        return totalRequiredCapacity;
    }

    
    @Override
    public PlacementProposal proposeHubs(PlacementProposal proposal) {
        PlacementProposal result = new PlacementProposalData(proposal.getSubjectProposals(),
                                                             proposal.getAffinityRules());
        // Each subject proposal is filtered on its own with an empty assignment list, so no
        // capacity is held back for other subjects. The returned hub set is not used; the effect
        // stays in the subject proposal.
        for(SubjectProposal subjectProposal : result.getSubjectProposals()) {
            
            // Assume no subjects have been assigned to hubs at this time
            Collection<PlacementSubject> assignmentsForHub = new ArrayList<PlacementSubject>(0);
            getCandidateHubs(subjectProposal, assignmentsForHub);

        }

        return result;
    }

    
}
