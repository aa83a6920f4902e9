package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * The subject proposals of one placement problem and its affinity rules.
 */
public interface PlacementProposal {

   List<SubjectProposal> getSubjectProposals();

   List<AffinityRule> getAffinityRules();

   /**
    * The proposal of the subject with that id, or null if there is none.
    */
   SubjectProposal getSubjectProposalById(URI subjectId);

   /**
    * Every hub still ranked for any subject.
    */
   Set<URI> getCandidateHubs();
}
