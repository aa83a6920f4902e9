/*
 * Placement proposal backed by the caller's lists, which are not copied. Subject lookups scan them
 * in order, and the candidate hub set is rebuilt from the subjects' rank maps on every call, so
 * changes finders make show up at once.
 */
package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A placement proposal over the caller's lists, kept as given, so a proposal built from another
 * shares its subject proposals.
 */
public class PlacementProposalData implements PlacementProposal {

   private final List<SubjectProposal> subjectProposals;
   private final List<AffinityRule> affinityRules;

   public PlacementProposalData(List<SubjectProposal> subjectProposals, List<AffinityRule> affinityRules) {
      this.subjectProposals = subjectProposals;
      this.affinityRules = affinityRules;
   }

   @Override
   public List<SubjectProposal> getSubjectProposals() {
      return subjectProposals;
   }

   @Override
   public List<AffinityRule> getAffinityRules() {
      return affinityRules;
   }

   @Override
   public SubjectProposal getSubjectProposalById(URI subjectId) {
      // When ids repeat, the first match wins; an unknown id gives null.
      for (SubjectProposal subjectProposal : subjectProposals) {
         if (subjectProposal.getSubject().getId().equals(subjectId)) {
            return subjectProposal;
         }
      }
      return null;
   }

   @Override
   public Set<URI> getCandidateHubs() {
      // A new set on each call, so editing it leaves the proposal unchanged; a hub ranked for two
      // subjects appears once.
      Set<URI> hubs = new HashSet<>();
      for (SubjectProposal subjectProposal : subjectProposals) {
         hubs.addAll(subjectProposal.getRankData().keySet());
      }
      return hubs;
   }
}
