package com.vmware.vcloud.placement.engine.api;

import com.vmware.vcloud.placement.api.PlacementSolution;

/**
 * Finds a hub for every subject of a placement problem. Failures are PlacementExceptions.
 */
public interface PlacementSolver {
   PlacementSolution solve(PlacementProblem problem);
}
