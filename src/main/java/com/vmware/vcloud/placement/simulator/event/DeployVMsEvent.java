/*
 * Event that deploys a batch of VMs. It asks the placement facade for the whole batch at once,
 * then deploys each VM in list order to its chosen cluster, with its disks mapped to datastores.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.PlacementFacade;
import com.vmware.vcloud.placement.simulator.SimulatorPlacementSolution;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.VM;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeployVMsEvent extends Event{
    
    ArrayList<VM> vmList;
    
    
    public DeployVMsEvent(long time, ArrayList<VM> vms) {
        super(time);
        this.vmList = vms;
    }

    public void run(CloudSimulator cloudSimulator) {
        PlacementFacade placementFacade = 
                cloudSimulator.getPlacementFacade();
        // The whole batch is placed in one call before any VM is deployed. The facade therefore
        // sees the cloud as it was before this event.
        Map<VM, SimulatorPlacementSolution> solution = 
                placementFacade.placeVMs(vmList, cloudSimulator);
        for (VM vm : vmList) {
            SimulatorPlacementSolution placement = solution.get(vm);
            // A null disk map means the placement makes no per-disk choice, so deployVm gets null
            // rather than an empty map.
            if (placement.getVirtualDiskMap() == null) {
                cloudSimulator.deployVm(vm, placement.getAssignedCluster(), null);
            } else {
                HashMap<VirtualDisk, Datastore> vDiskMap = 
                        new HashMap<VirtualDisk, Datastore>();
                // The placement names datastores by URI. Each URI is resolved to its Datastore
                // object in the simulator's datastore registry.
                for (VirtualDisk vdisk : placement.getVirtualDiskMap().keySet()) {
                    vDiskMap.put(vdisk, cloudSimulator.getDatastores().
                            get(placement.getVirtualDiskMap().get(vdisk)));
                }
                cloudSimulator.deployVm(vm, placement.getAssignedCluster(), vDiskMap);
            }
            getLogger().info("[{0}]\tDeploy vm[{1}] to the cloud.",
                    new Object[] {getTimeStamp(), vm.getId()});
            // Log and dump come after each VM's deploy, so every snapshot shows one more deployed
            // VM.
            printDotFile(cloudSimulator);
        }
    }

}
