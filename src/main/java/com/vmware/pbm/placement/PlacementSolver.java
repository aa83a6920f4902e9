/*
 * Places a set of subjects onto a set of hubs and returns the resulting assignments.
 */
package com.vmware.pbm.placement;

import java.net.URI;
import java.util.Set;

public interface PlacementSolver {

   public static final String NEW_PLACEMENT_SERVICE_KEY = "vcloud.cell.newPlacementServiceEnabled";

   public PlacementSolution solve(final Set<URI> hubIds,
                                  final Set<PlacementSubject> subjects);
}
