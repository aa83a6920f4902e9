/*
 * Holds the tuning inputs for the dweights ranker, which reloads them from configuration before
 * each ranking.
 */
package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.vcloud.common.cell.configuration.ConfigurationService;

public class DweightsRankingParameters {

    public DweightsRankingParameters() {
    }

    public void loadFromConfigurationService(ConfigurationService config) {
    }    
}
