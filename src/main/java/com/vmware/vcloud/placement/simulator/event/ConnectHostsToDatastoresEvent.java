/*
 * Event that links every listed host to every listed datastore through the simulator. It logs and
 * dumps after each link.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.Host;

import java.util.ArrayList;

public class ConnectHostsToDatastoresEvent extends Event {
    ArrayList<Datastore> datastoreList;
    ArrayList<Host> hostList;
    
    public ConnectHostsToDatastoresEvent(long time,
            ArrayList<Datastore> datastores, 
            ArrayList<Host> hosts) {
        super(time);
        this.datastoreList = datastores;
        this.hostList = hosts;
    }


    public void run(CloudSimulator cloudSimulator) {
        // Hosts are the outer loop. For example, 3 hosts and 2 datastores give 6 addConnectivity
        // calls, each followed by a dump and, in manual mode, a pause.
        for (Host host: hostList) {
            for (Datastore datastore : datastoreList) {
                cloudSimulator.addConnectivity(datastore, host);
                getLogger().info("[{0}]\tConnect datastore[{1}] to the host[{2}].",
                        new Object[] {getTimeStamp(), datastore.getId(), host.getId()});
                printDotFile(cloudSimulator);
            }
        }
    }

}
