/*
 * Orders candidate hubs for one placement subject. rankHubs turns each hub's list of HubRank
 * entries into a HubRankingData of CPU, memory and storage figures, reloads the ranking parameters
 * from configuration, wraps the subject in SubjectRankingData and lets DweightsRankingAlgorithm
 * compute the order. That algorithm caps each utilization at 0.99 and scores a hub by summing each
 * utilization times 1/(1 - utilization). It sorts ascending so less loaded hubs come first, then
 * moves preferred hubs to the front and avoided hubs to the end.
 */
package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.vcloud.common.cell.configuration.ConfigurationService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubPreference;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.ResourceRankMetric;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.engine.HubRanker;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A hub ranker which ranks hubs using the dweights ranking algorithm.
 */
public class DweightsHubRanker implements HubRanker {

    private static final Logger logger = LoggerHelper.getLogger(DweightsHubRanker.class.getName());

    private final DweightsRankingParameters rankingParams;
    private final ConfigurationService config;

    public DweightsHubRanker(DweightsRankingParameters rankingParams, ConfigurationService configurationService) {
        this.rankingParams = rankingParams;
        config = configurationService;
    }

    /**
     * Returns an empty list when there are no hubs; otherwise each key of the hub map appears once
     * in ranked order, and hubs with equal scores come out in random order because the algorithm
     * shuffles before its stable sort.
     */
    @Override
    public List<URI> rankHubs(final Map<PlacementSubject, SubjectAssignment> currentAssignment, final PlacementSubject subject,
            final Map<URI, List<HubRank>> hubs) {

        if (hubs.isEmpty()) {
            logger.warn("rankHubs: no hubs to rank");
            return new ArrayList<URI>();
        }

        List<HubRankingData> hubDataList = retrieveHubRankingData(currentAssignment, subject, hubs);
        if (hubDataList.isEmpty()) {
            // Falls back to the hub map's key order, unranked, when no ranking data was produced.
            return new ArrayList<URI>(hubs.keySet());
        }

        // Parameters are reloaded from configuration on every call, updating the shared
        // rankingParams object before the algorithm reads it.
        rankingParams.loadFromConfigurationService(config);
        SubjectRankingData subjectData = SubjectRankingData.create(subject);

        DweightsRankingAlgorithm algorithm = new DweightsRankingAlgorithm(hubDataList, subjectData, rankingParams, logger);

        return algorithm.computeRanking();
    }


    /**
     * Builds one HubRankingData per hub key from that hub's HubRank list, in the map's key
     * iteration order.
     */
    private List<HubRankingData> retrieveHubRankingData(Map<PlacementSubject, SubjectAssignment> currentAssignment,
            PlacementSubject subject, Map<URI, List<HubRank>> hubRankData) {

        List<HubRankingData> rankingDataList = new ArrayList<>();
        
        Set<URI> hubsToRank = hubRankData.keySet();
        for (URI hubId : hubsToRank) {
            rankingDataList.add(CreateHubRankData(hubId, hubRankData.get(hubId)));
        }
        return rankingDataList;        
    }


    // Populate the fabric and pool fields from the Fabric Info
    private HubRankingData CreateHubRankData(URI hubId, List<HubRank> rankInfoList) {

        // A figure stays null in the HubRankingData when no metric of its kind is present; the
        // undeployed amounts and the pool status are never set here.
        Long cpuUnreservedCapacityMHz = null; 
        Long cpuTotalCapacityMHz = null;
        Long cpuUndeployedMHz = null;
        Long cpuBurstMHz = null;
        Long memoryUnreservedCapacityMB = null;
        Long memoryTotalCapacityMB = null;
        Long memoryBurstMB = null;
        Long memoryUndeployedMB = null;
        Long storageFreeCapacityMB = null;
        Long storageTotalCapacityMB = null;
        String resourcePoolConfigStatus = null;
        boolean avoided = false;
        boolean preferred = false;

        for (HubRank fabricInfo : rankInfoList) {
            Set<ResourceRankMetric> metricSet = fabricInfo.getRankMetrics();
            // Preference is reassigned for each HubRank, so when a hub has several entries the
            // last one decides whether it is preferred or avoided.
            preferred = (fabricInfo.getPreference() == HubPreference.PREFER_HUB);
            avoided = (fabricInfo.getPreference() == HubPreference.AVOID_HUB);
            for (ResourceRankMetric metric : metricSet) {
                if (metric.isCpuMetric()) {
                    cpuTotalCapacityMHz = metric.getTotalCapacity();
                    // Unreserved capacity is total minus reserved, e.g. 10000 MHz total with 2500
                    // reserved gives 7500; a later metric of the same kind overwrites earlier
                    // values.
                    cpuUnreservedCapacityMHz = cpuTotalCapacityMHz - metric.getReservedCapacity();
                    cpuBurstMHz = metric.getExpectedCapacityConsumption();
                }
                if (metric.isMemoryMetric()) {
                    memoryTotalCapacityMB = metric.getTotalCapacity();
                    memoryUnreservedCapacityMB = memoryTotalCapacityMB - metric.getReservedCapacity();
                    memoryBurstMB = metric.getExpectedCapacityConsumption();
                }
                // Storage keeps no expected-consumption figure; only total and free space are
                // taken.
                if (metric.isStorageMetric()) {
                    storageTotalCapacityMB = metric.getTotalCapacity();
                    storageFreeCapacityMB = storageTotalCapacityMB - metric.getReservedCapacity();
                }
            }
        }
        HubRankingData rankingData = new HubRankingData(hubId, memoryUnreservedCapacityMB, memoryTotalCapacityMB,
                memoryBurstMB, memoryUndeployedMB, cpuUnreservedCapacityMHz, cpuTotalCapacityMHz,
                cpuBurstMHz, cpuUndeployedMHz, storageFreeCapacityMB, storageTotalCapacityMB, resourcePoolConfigStatus, preferred, avoided);
        logger.debug(rankingData.toString());
        
        return rankingData;                
    }    
}
