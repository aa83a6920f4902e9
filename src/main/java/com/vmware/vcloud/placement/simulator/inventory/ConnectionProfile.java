package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.Host;

import java.util.HashMap;

/**
 * ConnectionProfile defines datastore and
 * cluster/host relationship
 */
public class ConnectionProfile {
   DatastoreProfile datastore;
   ClusterProfile cluster;
   HostProfile host;
   
   /**
    * getClusters needs cluster set, getHosts needs host set, and getDatastores needs datastore
    * set.
    */
   public boolean isClusterLevel(){
      return cluster != null;
   }

   public HashMap<String, Datastore> getDatastores(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
      return datastore.buildDatastore(templateMap, instanceMap);
   }

   /**
    * getHosts gets Host list based on the Profile
    * @param templateMap
    * @param instanceMap
    * @return HashMap<String, Host>
    */
   public HashMap<String, Host> getHosts(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
      // Null name makes the host profile use its own name and number.
      return host.buildHost(templateMap, instanceMap, null);
   }
   
   /**
    * getClusters gets Cluster list based on the Profile
    * @param templateMap
    * @param instanceMap
    * @return HashMap<String, Cluster>
    */
   public HashMap<String, Cluster> getClusters(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
      return cluster.buildCluster(templateMap, instanceMap);
   }
}
