package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Ranks hubs by a weighted utilization score. Less loaded hubs come first, then the result is
 * regrouped by preference.
 */
public class DweightsRankingAlgorithm {

    /* 
     * Maximum limit for hub-level metric utilization. Need to ensure this, because one of the metric
     * is going to be in the denominator, and it cannot be 1.0D, so setting limit to 0.99D.
     */
    private static final double MAX_UTILIZATION = 0.99D;

    private final Map<URI, HubRankingData> allHubData;
    private final SubjectRankingData subjectData;
    private final Logger logger;
    private final DweightsRankingParameters params;
    
    public DweightsRankingAlgorithm(List<HubRankingData> hubDataList, SubjectRankingData subjectData, DweightsRankingParameters params, Logger logger) {
        assert (hubDataList != null);
        assert (subjectData != null);
        assert (params != null);

        logger = LoggerHelper.getLogger(DweightsRankingAlgorithm.class.getName());
        this.allHubData = new HashMap<>();
        for (HubRankingData hub : hubDataList) {
            // A repeated hub id replaces the earlier entry, so that hub is scored and listed once.
            allHubData.put(hub.getHubId(), hub);
        }
        this.subjectData = subjectData;
        this.logger = logger;
        this.params = params;
    }
    
    public List<URI> computeRanking() {
        List<URI> result = new ArrayList<URI>();
        logger.debug("params = {0}", this.params);

        logger.debug("subject = [{0}]", this.subjectData);

        // Compute the score for each hub.
        List<DweightsHubScore> hubScores = new ArrayList<>();
        for (HubRankingData hubData : allHubData.values()) {
            DweightsHubScore score =  computeHubScore( hubData);
            hubScores.add(score);
        }
        
        // Sort the hub scores.
        // shuffle the hub list before sorting
        Collections.shuffle(hubScores);
        // The shuffle just before makes ties come out in random order, because this sort is
        // stable. Equally scored hubs are therefore not always picked in the same order.
        Collections.sort(hubScores);
        
        // Get the top hub candidates.
        List<URI> avoidHubs = new LinkedList<URI>();
        List<URI> preferredHubs = new LinkedList<URI>();
        // Each group keeps score order. Avoid is checked first, so a hub marked both avoided and
        // preferred is treated as avoided.
        for (DweightsHubScore score : hubScores) {
            HubRankingData hubRankingData = allHubData.get(score.getHubId());
            if (hubRankingData.shouldAvoid()) {
                logger.debug("Avoid Hub: URI = {0}, HubScore = {1}", score.getHubId().toString(), score);
                avoidHubs.add(score.getHubId());
            } else if (hubRankingData.isPreferred()) {
                logger.debug("Prefer Hub: URI = {0}, HubScore = {1}", score.getHubId().toString(), score);
                preferredHubs.add(score.getHubId());
            } else {
                logger.debug("Regular Hub: URI = {0}, HubScore = {1}", score.getHubId().toString(), score);
                result.add(score.getHubId());
            }
        }
        // Final order is preferred hubs, then regular hubs, then avoided hubs. Avoided hubs stay
        // in the list instead of being dropped.
        result.addAll(0, preferredHubs);
        result.addAll(avoidHubs);        
        return result;
    }

    /**
     * Index 0 is CPU, 1 is memory, 2 is storage. The utilization and weight arrays must keep this
     * order together.
     */
    private DweightsHubScore computeHubScore(HubRankingData hubData) {
        // Assume the size of these 2 arrays to always be the same.
        double [] utilArray = new double [3];
        long [] requirementArray = new long[3];
        // This is the order in which the metrics are considered.
        
        requirementArray[0] = subjectData.getCpuConfigMHz();
        requirementArray[1] = subjectData.getMemoryConfigMB();
        requirementArray[2] = subjectData.getStorageMB();
        
        // The cap at 0.99 keeps 1/(1 - U) finite, so one metric's weight is at most 100.
        utilArray[0] = Math.min(MAX_UTILIZATION, hubData.getCpuUtilization());
        utilArray[1] = Math.min(MAX_UTILIZATION, hubData.getMemoryUtilization());
        utilArray[2] = Math.min(MAX_UTILIZATION, hubData.getStorageSpaceUtilization());

        // Note: one can use (VM Requirement / Capacity) to weight the utilization more
        //  to ensure that larger VMs don't combine un-advantageously.
        double[] weights = GenerateWeights(utilArray);
        
        logger.debug("CPU util = {0} Memory util = {1} Storage util = {2}",
                utilArray[0], utilArray[1], utilArray[2]);

        // Compute the utilization metric.
        DweightsHubScore hubScore = new DweightsHubScore(hubData.getHubId(), utilArray, weights);
        hubScore.setWeights(weights);
        logger.debug(hubScore.toString());
        return hubScore;
    }

    // Generate the weights for a given array of hub utilizations.
    // We will use the formula Wi = 1/(1 - Ui)
    private double[] GenerateWeights(double [] utilArray) {
        // Wi = 1/(1 - Ui): U = 0 gives 1, 0.5 gives 2, 0.99 gives 100. Each metric then adds Ui/(1
        // - Ui) to the score, for example 0.5 adds 1.0, so load grows the score sharply near full.
        double[] weights = new double[utilArray.length];
        for (int i=0; i<utilArray.length; i++) {
            assert(utilArray[i] < 1.0);
            weights[i] = 1.0D/(1.0D - utilArray[i]);            
        }
        return weights;
    }
}
