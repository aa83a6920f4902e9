package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * One subject's candidate hubs, each with its rank entries, and the hubs rejected so far.
 * Finders change both in place.
 */
public interface SubjectProposal {

   PlacementSubject getSubject();

   /**
    * The live map of candidate hub to rank entries; removing a key removes the candidate.
    */
   Map<URI, List<HubRank>> getRankData();

   /**
    * The live list of rejected hubs.
    */
   List<RejectedHub> getRejectedHubs();

   /**
    * Gets the hub's rank entry of the named fabric, adding a new one (and the hub's entry list,
    * if missing) on the first call.
    */
   HubRank getHubRank(URI hub, String fabricName);

   boolean wasHubRejected(URI hub);
}
