/*
 * Placement problem over the caller's lists, stored without copying. A null affinity rule list is
 * replaced by an immutable empty list, so getAffinityRules never returns null, while subjects and
 * candidate hubs pass through as given, nulls included.
 */
package com.vmware.vcloud.placement.engine.api;

import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.PlacementSubject;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Holds the given lists as they are; null affinity rules read as an empty list.
 */
public class PlacementProblemData implements PlacementProblem {

   private final List<PlacementSubject> subjects;
   private final List<AffinityRule> affinityRules;
   private final List<URI> candidateHubs;

   public PlacementProblemData(List<PlacementSubject> subjects, List<AffinityRule> affinityRules,
         List<URI> candidateHubs) {
      this.subjects = subjects;
      // Adding to the list returned after a null argument throws UnsupportedOperationException,
      // because the empty list is immutable.
      this.affinityRules = affinityRules == null ? Collections.<AffinityRule>emptyList() : affinityRules;
      this.candidateHubs = candidateHubs;
   }

   @Override
   public List<URI> getCandidateHubs() {
      return candidateHubs;
   }

   @Override
   public List<PlacementSubject> getPlacementSubjects() {
      return subjects;
   }

   @Override
   public List<AffinityRule> getAffinityRules() {
      return affinityRules;
   }
}
