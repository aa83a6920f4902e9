package com.vmware.vcloud.placement.api;

import java.util.Map;

/**
 * The result of a solve: the assignment of each subject.
 */
public interface PlacementSolution {

   Map<PlacementSubject, SubjectAssignment> getAssignments();
}
