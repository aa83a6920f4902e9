/*
 * Describes one candidate hub: its URI, a preferred flag and its resource pool name.
 */
package com.vmware.pbm.placement;

import java.net.URI;

public interface HubResult {
   URI getHubId();

   boolean isPreferred();
   
   String getHubResourcePoolName();
}
