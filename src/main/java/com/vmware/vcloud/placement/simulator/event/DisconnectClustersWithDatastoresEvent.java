/*
 * Event that removes the link between every listed cluster and every listed datastore. It logs and
 * dumps after each removal.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;

import java.util.ArrayList;

public class DisconnectClustersWithDatastoresEvent extends Event{

   ArrayList<Datastore> datastoreList;
   ArrayList<Cluster> clusterList;
   
   /**
    * The constructor takes datastores before clusters, the same order as the matching connect
    * event.
    */
   public DisconnectClustersWithDatastoresEvent(long time, ArrayList<Datastore> datastores, 
           ArrayList<Cluster> clusters) {
       super(time);
       this.clusterList = clusters;
       this.datastoreList = datastores;
   }

   public void run(CloudSimulator cloudSimulator) {
       // Clusters are the outer loop. For example, 2 clusters and 2 datastores give 4 removals,
       // each with its own dump.
       for (Cluster cluster: clusterList) {
           for (Datastore datastore : datastoreList) {
               cloudSimulator.removeConnectivity(datastore, cluster);
               getLogger().info("[{0}]\tDisconnect datastore[{1}] with the cluster[{2}].",
                       new Object[] {getTimeStamp(), datastore.getId(), cluster.getId()});
               printDotFile(cloudSimulator);
           }
       }
   }

}
