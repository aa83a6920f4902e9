/*
 * Orders result hubs for one subject, taking current assignments into account, returning hub URIs.
 */
package com.vmware.pbm.placement;

import java.net.URI;
import java.util.List;
import java.util.Set;

public interface HubRanker {
   public List<URI> rankHubs(Set<SubjectAssignment> currentAssignments, PlacementSubject subject,
         Set<HubResult> resultHubs);
}
