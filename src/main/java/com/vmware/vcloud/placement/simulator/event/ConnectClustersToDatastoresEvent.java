/*
 * Event that connects every listed cluster to every listed datastore through the simulator. It
 * logs each link and dumps the state after every one.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;

import java.util.ArrayList;

public class ConnectClustersToDatastoresEvent extends Event{
    ArrayList<Cluster> clusterList;
    ArrayList<Datastore> datastoreList;
    
    /**
     * The constructor takes datastores first and clusters second, but the fields are declared in
     * the other order.
     */
    public ConnectClustersToDatastoresEvent(long time, ArrayList<Datastore> datastores, 
            ArrayList<Cluster> clusters) {
        super(time);
        this.clusterList = clusters;
        this.datastoreList = datastores;
    }
    
    
    public void run(CloudSimulator cloudSimulator) {
        // Clusters are the outer loop, so 2 clusters and 3 datastores give 6 connections, 6 log
        // lines and 6 dumps.
        for (Cluster cluster: clusterList) {
            for (Datastore datastore : datastoreList) {
                cloudSimulator.addConnectivity(datastore, cluster);
                getLogger().info("[{0}]\tConnect datastore[{1}] to the cluster[{2}].",
                        new Object[] {getTimeStamp(), datastore.getId(), cluster.getId()});
                printDotFile(cloudSimulator);
            }
        }
    }

}
