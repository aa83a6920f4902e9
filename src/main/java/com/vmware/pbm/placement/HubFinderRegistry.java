/*
 * Holds the registered hub finders and hub rankers and returns each kind as a collection.
 */
package com.vmware.pbm.placement;

import java.util.Collection;

public interface HubFinderRegistry {
   
   public void registerHubFinder(PlacementHubFinder finder);

   public void registerHubRanker(HubRanker ranker);
      
   public Collection<PlacementHubFinder> fetchPlacementHubFinders();
   
   public Collection<HubRanker> fetchHubRankers();
}
