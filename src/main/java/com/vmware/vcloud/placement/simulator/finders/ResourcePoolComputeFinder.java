/*
 * Filters the resource-pool hubs of each subject proposal by minimum CPU MHz, minimum memory, CPU
 * count and hardware version, then records each surviving hub's host count in its compute rank.
 * AbstractFinder.proposeHubs drives the work through getCandidateHubs. That method fetches the
 * properties from getPropertiesToFetch, plus the name, for all candidate hubs in one call. It asks
 * findHandlerForRequirement for a handler per requirement and drops a hub at the first handler
 * that returns false. It then passes the survivors to setHubRanks. The handlers hold no state and
 * are shared through handlerMap.
 */
package com.vmware.vcloud.placement.simulator.finders;

import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.requirements.CapacityRequirement;
import com.vmware.vcloud.placement.requirements.HardwareVersionRequirement;
import com.vmware.vcloud.placement.requirements.ProfileRequirement;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Covers cpu, memory, number of cpu, hardware version checks
 */

public final class ResourcePoolComputeFinder extends AbstractFinder {
    final private static String MEMORY_MB = "memoryMB";
    final private static String CPU_MHZ = "cpuMHz";
    final private static String HARDWARE_VERSION = "hardwareVersion";
    final private static String MAX_NUM_CPU = "maxNumCpu";
    final private static String NUM_HOSTS = "numHosts";

    /**
     * The handlers and setHubRanks read only these keys. A missing memory, CPU, CPU count or
     * hardware version value makes the handlers reject the hub.
     */
    final private static Set<String> resPoolProperties = new HashSet<String>(Arrays.asList(MEMORY_MB,
                                                                                          CPU_MHZ,
                                                                                          HARDWARE_VERSION,
                                                                                          MAX_NUM_CPU,
                                                                                          NUM_HOSTS));

    private final static Logger logger = LoggerHelper.getLogger(ResourcePoolComputeFinder.class.getName());
    /**
     * Maps a requirement class name to its handler. It is filled once in the constructor and only
     * read afterwards.
     */
    private Map<String, RequirementHandler> handlerMap = null;
    public ResourcePoolComputeFinder(ResourceCatalog catalog) {
        super(catalog);
        handlerMap = new HashMap<String, RequirementHandler>();
        handlerMap.put(CapacityRequirement.class.getName(), new CapacityRequirementHandler());
        handlerMap.put(HardwareVersionRequirement.class.getName(), new HWVersionRequirementHandler());
    }
    
    @Override
    protected RequirementHandler findHandlerForRequirement(Requirement<?> req) {
        // Profile and capacity requirements both resolve to the capacity handler. Any other
        // requirement type yields null, which getCandidateHubs skips, so it can never reject a
        // hub.
        String handlerName = null;
        if(req instanceof ProfileRequirement) {
            // Profile requirements are handled as capacity requirements
            handlerName = CapacityRequirement.class.getName();
        }
        else if(req instanceof CapacityRequirement) {
            handlerName = CapacityRequirement.class.getName();
        }
        else if( req instanceof HardwareVersionRequirement) {
            handlerName = HardwareVersionRequirement.class.getName();
        }

        RequirementHandler handler = null;
        if(handlerName != null) {
            handler = handlerMap.get(handlerName);
        }
        return handler;
    }
    
    /**
     * Only minimum CPU MHz, minimum memory MB and CPU count can reject a hub. Every other listed
     * capacity type passes.
     */
    private static class CapacityRequirementHandler implements RequirementHandler {

        @Override
        public boolean HandleRequirement(Requirement<?> req,
                                         Map<String, Object> hubProperties,
                                         Collection<PlacementSubject> currentAssignments) { 

            assert(req instanceof CapacityRequirement);
            CapacityRequirement capReq = (CapacityRequirement)req;
            // Apart from the cpu count, optional requirements are not enforced
            if(capReq.getType() != RequirementType.NumCpu && !capReq.isMandatory()) {
                return true;
            }
            // A type outside the listed cases throws IllegalArgumentException, which propagates
            // out of proposeHubs.
            switch(capReq.getType()) {
            case CpuMHzMin:
                return handleMinimumCapacityRequirement(capReq, CPU_MHZ, hubProperties, currentAssignments); 
            case CpuMHzConfig: return true ;
            case CpuMHzLimit: return true;
            case MemoryMBMin:
                return handleMinimumCapacityRequirement(capReq, MEMORY_MB, hubProperties, currentAssignments); 
            case MemoryMBConfig: return true;
            case MemoryMBLimit: return true;
            case NumCpu:
                
                // The CPU count is checked even when the requirement is optional. The catalog
                // value is cast to Short, so any other type throws ClassCastException. Example:
                // with maxNumCpu 8, a request for 4 passes and a request for 16 rejects the hub.
                Short maxNumCpu = (Short)hubProperties.get(MAX_NUM_CPU);
                if(maxNumCpu != null) {
                    return compareLong(maxNumCpu.longValue(), capReq.getValue());
                }
                else {
                    logger.error("Internal Error: Filtering out hub since {0} info is not available", MAX_NUM_CPU);
                    return  false;
                }
            case StorageTier: 
                return true; // Nothing to do here.
            case StorageMB:
                return true; //FIXME: should we check against the resource pool level storage attribute                   
            case External:
                return true;               

            default: throw new IllegalArgumentException(capReq.getType() + " not valid for CapacityRequirement");
                
            }
        }
        
        // Handle min capacity requirements (Eg, I need at least 2 Ghz of CPU)
        private boolean handleMinimumCapacityRequirement(CapacityRequirement capReq,
                                                         String availableCapacityPropertyKey,
                                                         Map<String, Object> hubProperties,
                                                         Collection<PlacementSubject> currentAssignments) {
            // The available value must be a Long. A null value rejects the hub after logging.
            Long availableCapacity = (Long)hubProperties.get(availableCapacityPropertyKey);
            // Reserved capacity is the sum of the same-type requirements of the current
            // assignments. proposeHubs passes an empty list, so this is 0 there.
            long reservedCapacity = getTotalCapacityForRequirementType(currentAssignments, capReq.getType());
            if(availableCapacity != null) {
                // Usable capacity is available minus reserved. Example: 4096 MB available and 1024
                // MB reserved leaves 3072, so a request of 3000 passes and one of 4000 fails.
                Long usableCapacity = availableCapacity - reservedCapacity;
                return compareLong(usableCapacity, capReq.getValue());
            }
            else {
                String errorString = "Internal Error: Filtering out hub since required information about {0} is not available for requirement type {1}.";
                logger.error(errorString,
                             "available capacity",
                             capReq.getType());
                return false;
            }    
        }

    }
    
    /**
     * Passes only if the hub's hardware version collection contains the requested version string.
     * A missing value rejects the hub, and a value that is not a collection throws
     * IllegalArgumentException from getStringCollection. Example: for hub versions ["7", "8"], a
     * request for "8" passes and a request for "9" fails.
     */
    private static class HWVersionRequirementHandler implements RequirementHandler {
        @Override
        public boolean HandleRequirement(Requirement<?> req,
                                         Map<String, Object> hubProperties,
                                         Collection<PlacementSubject> currentAssignments) {
            assert(req instanceof HardwareVersionRequirement);
            HardwareVersionRequirement hwVersionReq = (HardwareVersionRequirement) req;
            switch(hwVersionReq.getType()) {
            case HardwareVersion:
                final String requestedVersion = hwVersionReq.getValue();
                final Object hwVersion = hubProperties.get(HARDWARE_VERSION);
                if(hwVersion == null) {
                    logger.warn("Internal Error: Filtering out hub since hardware version is not available");
                    return false;
                }
                
                return compareStringList(hwVersion, Arrays.asList(requestedVersion));
              
            default: throw new IllegalArgumentException(hwVersionReq.getType() + " not valid for HardwareVersionRequirement");
            }
        }
    }

    /**
     * Does nothing. This finder only filters and ranks hubs.
     */
    @Override
    public void chooseHub(@SuppressWarnings("unused") SubjectAssignment assignment,
                          @SuppressWarnings("unused") List<URI> candidateHubs) {
        
    }
    
    @Override
    protected Set<String> getPropertiesToFetch() {
        // Returns a read-only view of the shared static set. getCandidateHubs copies it before
        // adding the name key, so the shared set is never changed.
        return Collections.unmodifiableSet(resPoolProperties);
    }

    @Override
    protected void setHubRanks(SubjectProposal proposal, Set<URI> candidateHubs,
            Map<URI, Map<String, Object>> properties) {
        for(URI hub : candidateHubs){
            // candidateHubs holds only the hubs that passed every handler. Each of them needs a
            // numHosts value that is a Long, or the cast or the intValue call throws.
            HubRank hubRank = proposal.getHubRank(hub, "fabric-compute");
            Long numHosts = (Long)properties.get(hub).get(NUM_HOSTS);
            hubRank.setNumTotalHosts(numHosts.intValue());
        }
    }

}
