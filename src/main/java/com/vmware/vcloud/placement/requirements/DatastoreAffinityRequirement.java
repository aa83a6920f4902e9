package com.vmware.vcloud.placement.requirements;

import java.net.URI;
import java.util.List;

/**
 * An affinity or anti-affinity to a list of datastores; any one datastore of the list satisfies
 * it.
 */
public interface DatastoreAffinityRequirement extends Requirement<List<URI>> {
   AffinityType getAffinityType();
}
