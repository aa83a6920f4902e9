/*
 * Stand-in for the extensibility platform's affinity rule list message
 * (com.vmware.vcloud.extensibility.platform.AffinityRulesType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * The affinity rules of a placement proposal.
 */
public class AffinityRulesType {

    private final List<AffinityRuleType> affinityRule = new ArrayList<>();

    public List<AffinityRuleType> getAffinityRule() {
        return affinityRule;
    }
}
