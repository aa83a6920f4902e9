package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * Groups of hubs that count as one place for affinity.
 */
public interface AffinityScope {

   Map<String, Collection<URI>> getAffineHubGroups();
}
