/*
 * Event that removes a batch of clusters from the simulator in list order. It logs each removal
 * and dumps after every one.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Cluster;

import java.util.ArrayList;

public class RemoveClustersEvent extends Event{
    ArrayList<Cluster> clusterList;
    
    public RemoveClustersEvent(long time, ArrayList<Cluster> clusters) {
        super(time);
        this.clusterList = clusters;
    }

    public void run(CloudSimulator cloudSimulator) {
        for (Cluster cluster : clusterList) {
            cloudSimulator.removeCluster(cluster);
            getLogger().info("[{0}]\tRemove cluster[{1}] from the cloud.",
                    new Object[] {getTimeStamp(), cluster.getId()});
            // The dump runs once per cluster, so in manual mode every removal pauses on its own
            // rather than once for the batch.
            printDotFile(cloudSimulator);
        }
    }

}
