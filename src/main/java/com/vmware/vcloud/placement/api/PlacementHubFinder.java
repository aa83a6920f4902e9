package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.List;

/**
 * Narrows and ranks the candidate hubs of each subject, and hears which hub was chosen.
 */
public interface PlacementHubFinder {

   PlacementProposal proposeHubs(PlacementProposal proposal);

   void chooseHub(SubjectAssignment assignment, List<URI> candidateHubs);

   /**
    * A mandatory finder runs even when a subject has no hub left.
    */
   default boolean isMandatory() {
      return false;
   }

   /**
    * Finders run in ascending order; equal orders keep the registration order.
    */
   default long getExecutionOrder() {
      return 0L;
   }
}
