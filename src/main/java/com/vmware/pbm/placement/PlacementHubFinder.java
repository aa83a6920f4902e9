package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.api.SubjectProposal;

import java.net.URI;
import java.util.Set;

/**
 * Implementations pick which of the given hubs suit one subject proposal.
 */
public interface PlacementHubFinder {

   /*
    * Finds which of the given hubs can satisfy the subject's requirements.
    */
   public Set<URI> findHubs(Set<URI> hubs, Set<SubjectAssignment> currentAssignment,
         SubjectProposal subject);
}
