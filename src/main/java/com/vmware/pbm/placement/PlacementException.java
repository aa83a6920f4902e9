/*
 * Unchecked exception that carries a placement failure's error code and the subjects involved. It
 * can also carry the rejected hubs and affinity rules behind the failure. The message is built
 * only from the error code.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.RejectedHub;

import java.util.Collection;
import java.util.Collections;

public class PlacementException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public enum ErrorCode {
      NO_HUBS_AVAILABLE_FOR_PLACEMENT,
      NO_FEASIBLE_PLACEMENT_SOLUTION, 
      INTERNAL_ERROR,
      UNABLE_TO_ENFORCE_HOST_ANTI_AFFINITY_RULES,
      UNABLE_TO_ENFORCE_HOST_AFFINITY_RULES
   }

   private final ErrorCode errorCode;
   private final Collection<PlacementSubject> subjects;
   private final Collection<RejectedHub> rejectedHubs;
   private final Collection<AffinityRule> affinityRules;

   public PlacementException(ErrorCode errorCode,
         Collection<PlacementSubject> subjects, Collection<RejectedHub> rejectedHubs,
         Collection<AffinityRule> affinityRules) {
      // The message holds just the error code, e.g. "PlacementException
      // NO_FEASIBLE_PLACEMENT_SOLUTION".
      super("PlacementException " + errorCode);
      this.errorCode = errorCode;
      // References are stored as passed, so later changes to these collections by the caller show
      // through the getters.
      this.subjects = subjects;
      this.rejectedHubs = rejectedHubs;
      this.affinityRules = affinityRules;
   }

   public PlacementException(ErrorCode errorCode,
         Collection<PlacementSubject> subjects) {
      // Fills in empty lists so that getRejectedHubs and getAffinityRules return empty collections
      // rather than null.
      this(errorCode, subjects, Collections.<RejectedHub>emptyList(), Collections.<AffinityRule>emptyList());
   }
   
   public ErrorCode getErrorCode() {
      return errorCode;
   }

   public Collection<PlacementSubject> getPlacementSubjects() {
      return subjects;
   }

   public Collection<RejectedHub> getRejectedHubs() {
      return rejectedHubs;
   }

   public Collection<AffinityRule> getAffinityRules() {
      return affinityRules;
   }
}
