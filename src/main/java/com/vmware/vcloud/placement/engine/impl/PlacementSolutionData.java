/*
 * Holds the assignments of a placement solution in the map passed to the constructor, which is
 * kept rather than copied. getAssignments returns a read-only view that reflects later
 * setAssignment calls. setAssignment writes into that same map, so the caller who supplied it sees
 * the change.
 */
package com.vmware.vcloud.placement.engine.impl;

import com.vmware.vcloud.placement.api.PlacementSolution;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.SubjectAssignment;

import java.util.Collections;
import java.util.Map;

public class PlacementSolutionData implements PlacementSolution{
   
   Map<PlacementSubject, SubjectAssignment> assignments;
   
   public PlacementSolutionData( Map<PlacementSubject, SubjectAssignment> assignments){
      this.assignments = assignments;
   }
   @Override
   public Map<PlacementSubject, SubjectAssignment> getAssignments() {
      return Collections.unmodifiableMap(assignments);
   }
   
   @Override
   public String toString() {
      return "PlacementSolutionData [assignments=" + assignments + "]";
   }
   /**
    * Replaces any earlier assignment for the subject; throws if the supplied map does not support
    * put.
    */
   public void setAssignment(PlacementSubject placementSubject, SubjectAssignment assignment) {
      assignments.put(placementSubject, assignment);
   }
}
