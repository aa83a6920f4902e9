/*
 * Holds a placement solution as a set of subject assignments and renders it as text, one
 * assignment per line.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.PlacementSolution;
import com.vmware.pbm.placement.SubjectAssignment;

import java.util.Set;

/**
* The default implementation of PlacementSolution
*/

public class PlacementSolutionData implements PlacementSolution {

   private final Set<SubjectAssignment> subjectAssignment;

   public PlacementSolutionData(Set<SubjectAssignment> subjectAssignment) {
      // The set is kept by reference, so later changes made by the caller show through the getter
      // and toString.
      this.subjectAssignment = subjectAssignment;
   }

   public Set<SubjectAssignment> getSubjectAssignment() {
      return subjectAssignment;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      for (SubjectAssignment assignment : subjectAssignment) {
         // Every assignment, the last one included, ends with a newline, and an empty set yields
         // an empty string.
         builder.append(assignment + "\n");
      }
      return builder.toString();
   }
}
