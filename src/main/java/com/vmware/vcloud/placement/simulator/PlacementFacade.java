/*
 * Computes placements for a batch of VMs. DeployVMsEvent looks up every VM it passed in the
 * returned map.
 */
package com.vmware.vcloud.placement.simulator;

import com.vmware.vcloud.placement.simulator.impl.VM;

import java.util.ArrayList;
import java.util.Map;

public interface PlacementFacade {
    public Map<VM, SimulatorPlacementSolution> placeVMs(
            ArrayList<VM> vms, CloudSimulator cloudSimulator);
}
