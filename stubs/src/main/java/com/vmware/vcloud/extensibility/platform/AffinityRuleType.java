/*
 * Stand-in for the extensibility platform's affinity rule message
 * (com.vmware.vcloud.extensibility.platform.AffinityRuleType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * An affinity rule: scope and polarity by name, its subjects and their hub assignments.
 */
public class AffinityRuleType {

    /**
     * A subject of the rule.
     */
    public static class Subject {

        private String subjectUri;

        public void setSubjectUri(String subjectUri) {
            this.subjectUri = subjectUri;
        }
    }

    private String affinityScopeType;
    private String affinityPolarity;
    private final List<Subject> subject = new ArrayList<>();
    private final List<SubjectHubAssignmentType> subjectHubAssignment = new ArrayList<>();

    public void setAffinityScopeType(String affinityScopeType) {
        this.affinityScopeType = affinityScopeType;
    }

    public void setAffinityPolarity(String affinityPolarity) {
        this.affinityPolarity = affinityPolarity;
    }

    public List<Subject> getSubject() {
        return subject;
    }

    public List<SubjectHubAssignmentType> getSubjectHubAssignment() {
        return subjectHubAssignment;
    }
}
