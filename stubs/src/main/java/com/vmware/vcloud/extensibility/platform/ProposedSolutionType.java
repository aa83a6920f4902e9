/*
 * Stand-in for the extensibility platform's proposed solution message
 * (com.vmware.vcloud.extensibility.platform.ProposedSolutionType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A proposed solution: one hub assignment per subject.
 */
public class ProposedSolutionType {

    private final List<SubjectHubAssignmentType> subjectHubAssignment = new ArrayList<>();

    public List<SubjectHubAssignmentType> getSubjectHubAssignment() {
        return subjectHubAssignment;
    }
}
