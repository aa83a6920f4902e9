/*
 * One VM's placement: its cluster and a map from disk to datastore URI. That map may be null, and
 * DeployVMsEvent then deploys the VM with no disk mapping.
 */
package com.vmware.vcloud.placement.simulator;

import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.VM;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;

import java.net.URI;
import java.util.Map;

public interface SimulatorPlacementSolution {

    public VM getVM();
    public Cluster getAssignedCluster();
    public Map<VirtualDisk, URI> getVirtualDiskMap();
}
