/*
 * A requirement whose value is a list of hub URIs, paired with an affinity type toward those hubs.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;
import java.util.List;

public interface PlacementHubRequirement extends Requirement<List<URI>> {
   @Override
   List<URI> getValue();

   AffinityType getAffinityType();
}
