/*
 * Event that attaches a batch of hosts to one cluster in list order. It logs each attach and dumps
 * the cloud state after every one.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Host;

import java.util.ArrayList;

public class AddHostsToClusterEvent extends Event {
    ArrayList<Host> hostsList;
    Cluster cluster;
    
    public AddHostsToClusterEvent(long time, ArrayList<Host> hosts, 
            Cluster cluster) {
        super(time);
        this.hostsList = hosts;
        this.cluster = cluster;
    }

    public void run(CloudSimulator cloudSimulator) {
        for (Host host : hostsList) {
            // The host is added on the Cluster object itself, not through the simulator. The
            // simulator is only used here for the dump.
            cluster.addHost(host);
            getLogger().info("[{0}]\tAttach host[{1}] to the cluster[{2}].",
                    new Object[] {getTimeStamp(), host.getId(), cluster.getId()});
            printDotFile(cloudSimulator);
        }
    }
}
