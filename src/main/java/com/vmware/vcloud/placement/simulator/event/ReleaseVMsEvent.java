/*
 * Event that releases a batch of VMs from the simulator in list order. It logs each release and
 * dumps the state after every one.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.VM;

import java.util.ArrayList;

public class ReleaseVMsEvent extends Event{
   
    ArrayList<VM> vmList;
    
    public ReleaseVMsEvent(long time, ArrayList<VM> vms) {
        super(time);
        this.vmList = vms;
    }

    public void run(CloudSimulator cloudSimulator) {
        for (VM vm : vmList) {
            cloudSimulator.releaseVm(vm);
            getLogger().info("[{0}]\tRelease vm[{1}] from the cloud.",
                    new Object[] {getTimeStamp(), vm.getId()});
            // The dump runs once per VM, so each snapshot shows exactly one more VM released.
            printDotFile(cloudSimulator);
        }
    }

}
