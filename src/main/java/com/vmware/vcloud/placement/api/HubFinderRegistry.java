package com.vmware.vcloud.placement.api;

import java.util.Collection;

/**
 * Holds the hub finders the solver runs.
 */
public interface HubFinderRegistry {

   /**
    * The registered finders, sorted by execution order.
    */
   Collection<PlacementHubFinder> getHubFinders();

   void registerHubFinder(PlacementHubFinder finder);
}
