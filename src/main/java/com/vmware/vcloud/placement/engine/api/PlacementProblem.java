package com.vmware.vcloud.placement.engine.api;

import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.PlacementSubject;

import java.net.URI;
import java.util.List;

/**
 * What to place: the subjects, the hubs they may go to and the affinity rules between them.
 */
public interface PlacementProblem {
   List<URI> getCandidateHubs();

   List<PlacementSubject> getPlacementSubjects();

   /**
    * The affinity rules; never null.
    */
   List<AffinityRule> getAffinityRules();
}
