/*
 * The result of a solve: the set of subject-to-hub assignments.
 */
package com.vmware.pbm.placement;

import java.util.Set;

public interface PlacementSolution {
   public Set<SubjectAssignment> getSubjectAssignment();
}
