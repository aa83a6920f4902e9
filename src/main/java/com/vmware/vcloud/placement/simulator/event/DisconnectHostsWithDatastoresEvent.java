/*
 * Event that removes the link between every listed host and every listed datastore. It logs and
 * dumps after each removal.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.Host;

import java.util.ArrayList;

public class DisconnectHostsWithDatastoresEvent extends Event {
    ArrayList<Datastore> datastoreList;
    ArrayList<Host> hostList;
    
    public DisconnectHostsWithDatastoresEvent(long time,
            ArrayList<Datastore> datastores, 
            ArrayList<Host> hosts) {
        super(time);
        this.datastoreList = datastores;
        this.hostList = hosts;
    }


    public void run(CloudSimulator cloudSimulator) {
        // Hosts are the outer loop. For example, 3 hosts and 1 datastore give 3 removeConnectivity
        // calls and 3 dumps.
        for (Host host: hostList) {
            for (Datastore datastore : datastoreList) {
                cloudSimulator.removeConnectivity(datastore, host);
                getLogger().info("[{0}]\tDisconnect datastore[{1}] with the host[{2}].",
                        new Object[] {getTimeStamp(), datastore.getId(), host.getId()});
                printDotFile(cloudSimulator);
            }
        }
    }

}
