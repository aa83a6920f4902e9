package com.vmware.vcloud.placement.impl.ranker;

import java.net.URI;
import java.util.Arrays;

/**
 * Dweights algorithm metric score for one hub.
 * 
 */
public class DweightsHubScore implements Comparable<DweightsHubScore> {
    /* Hub id */
    final URI hubId;
    /* Current value of hub-level metrics */
    final double [] metricValues;
    /* Weight value of hub-level metrics */
    double [] weights;
    /* Final score for hub based on metrics values and weights */
    double finalScore;
    
    /**
     * Copies both arrays, so later changes by the caller do not affect this score. The length
     * match is checked only when assertions are enabled. A shorter weights array throws
     * ArrayIndexOutOfBoundsException. Example: metrics {0.5, 0.2, 0.0} with weights {2, 1.25, 1}
     * score 1.0 + 0.25 + 0 = 1.25.
     */
    public DweightsHubScore(URI hubId, double [] metricsArray, double [] weightsArray) {
        this.hubId = hubId;
        assert(metricsArray.length == weightsArray.length);
        this.metricValues = new double [metricsArray.length];
        this.weights = new double [weightsArray.length];
        finalScore = 0.0D;
        for (int i=0; i<metricsArray.length; i++) {
            this.metricValues[i] = metricsArray[i];
            this.weights[i] = weightsArray[i];
            finalScore += this.metricValues[i] * this.weights[i];
        }
    }
  
    public URI getHubId() {
        return hubId;
    }
    
    /**
     * Set weights based on metrics value.
     * They are computed based on pre-defined formulas/penalty.
     * @param values
     */
    public void setWeights(double [] values) {
        // Replaces the weights in place and recomputes the score, so the score never reflects
        // stale weights.
        assert(values.length == this.weights.length);
        for (int i=0; i<values.length; i++) {
            this.weights[i] = values[i];
        }
        computeFinalScore();
    }
    
    public void computeFinalScore() {
        finalScore = 0.0D;
        for (int i=0; i<metricValues.length; i++) {
            finalScore += metricValues[i] * weights[i];
        }
    }
    
    public double getFinalScore() {
        return this.finalScore;
    }
    
    /**
     * Orders by final score ascending, so the lowest score sorts first. Equal scores, and any NaN
     * score, compare as 0.
     */
    @Override
    public int compareTo(DweightsHubScore other) {
        if (finalScore < other.getFinalScore()) {
            return -1;
        }
        else if (finalScore > other.getFinalScore()) {
            return 1;
        }
        else {
            return 0;
        }     
    }

    /**
     * The cpu, memory, storage labels match the index order used by DweightsRankingAlgorithm.
     */
    @Override
    public String toString() {
        return "DweightsHubScore [hubId=" + hubId + ", metricValues<cpu,memory,storage>=" + Arrays.toString(metricValues) + ", weights<cpu,memory,storage>="
                + Arrays.toString(weights) + ", finalScore=" + finalScore + "]";
    }
}
