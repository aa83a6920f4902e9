/*
 * Stand-in for the extensibility platform's placement proposal message
 * (com.vmware.vcloud.extensibility.platform.PlacementProposalType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * The request and response of the calculate-placement-solution extension point: the subject
 * proposals, the proposed solution and the affinity rules.
 */
public class PlacementProposalType {

    private final List<SubjectProposalType> subjectProposal = new ArrayList<>();
    private ProposedSolutionType proposedSolution;
    private AffinityRulesType affinityRules;

    public List<SubjectProposalType> getSubjectProposal() {
        return subjectProposal;
    }

    public ProposedSolutionType getProposedSolution() {
        return proposedSolution;
    }

    public void setProposedSolution(ProposedSolutionType proposedSolution) {
        this.proposedSolution = proposedSolution;
    }

    public AffinityRulesType getAffinityRules() {
        return affinityRules;
    }

    public void setAffinityRules(AffinityRulesType affinityRules) {
        this.affinityRules = affinityRules;
    }
}
