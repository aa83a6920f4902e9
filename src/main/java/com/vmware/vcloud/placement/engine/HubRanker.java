package com.vmware.vcloud.placement.engine;

import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.SubjectAssignment;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Ranks the candidate hubs of a placement subject.
 */
public interface HubRanker {

  /**
   * Rank candidate hubs for the given subject.
   *
   * @param allAssignments the current assignments of all placement subjects
   * @param subject the placement subject whose hubs are ranked
   * @param hubs the rank data per hub URI
   * @return the ranked hub URIs
   */
  List<URI> rankHubs(Map<PlacementSubject, SubjectAssignment> allAssignments,
      PlacementSubject subject, Map<URI, List<HubRank>> hubs);

}
