/*
 * One subject's candidates and rejections over the caller's rank map, so key removals reach the
 * caller. getHubRank creates per-fabric rank entries on demand, and wasHubRejected scans the
 * rejection list, which starts empty.
 */
package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A subject proposal over the caller's rank map, kept as given, with no rejected hub at first.
 */
public class SubjectProposalData implements SubjectProposal {

   private final PlacementSubject subject;
   private final Map<URI, List<HubRank>> rankData;
   private final List<RejectedHub> rejectedHubs = new ArrayList<>();

   public SubjectProposalData(PlacementSubject subject, Map<URI, List<HubRank>> rankData) {
      this.subject = subject;
      this.rankData = rankData;
   }

   @Override
   public PlacementSubject getSubject() {
      return subject;
   }

   @Override
   public Map<URI, List<HubRank>> getRankData() {
      return rankData;
   }

   @Override
   public List<RejectedHub> getRejectedHubs() {
      return rejectedHubs;
   }

   @Override
   public HubRank getHubRank(URI hub, String fabricName) {
      // A hub not yet in the map gets an empty list first, so asking for a rank of an unknown hub
      // makes that hub a candidate.
      List<HubRank> hubRanks = rankData.computeIfAbsent(hub, h -> new ArrayList<>());
      for (HubRank hubRank : hubRanks) {
         if (fabricName.equals(hubRank.getFabricData().getFabricName())) {
            return hubRank;
         }
      }
      // A new entry starts NEUTRAL, with no metrics, a host count of -1 and null opaque data.
      HubRank hubRank = new HubRank(new FabricDataImpl(fabricName, null));
      hubRanks.add(hubRank);
      return hubRank;
   }

   @Override
   public boolean wasHubRejected(URI hub) {
      for (RejectedHub rejectedHub : rejectedHubs) {
         if (hub.equals(rejectedHub.getHub())) {
            return true;
         }
      }
      return false;
   }
}
