/*
 * Holds the parsed inventory XML and builds the initial CloudSimulator from it. buildCloud adds
 * datastores, then clusters, then connectivity, building each through its profile with the shared
 * templateMap and instanceMap. Connections come last because they resolve entities that the first
 * two steps registered in instanceMap. loadInventory parses the XML resource with the caller's
 * configured XStream.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.thoughtworks.xstream.XStream;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.CloudSimulatorImpl;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.Host;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class InventoryProfile {

   private static final Logger logger = LoggerHelper.getLogger(InventoryProfile.class.getName());

   /**
    * These are HashSets, so the order in which entries of one kind reach the simulator is not
    * fixed.
    */
   HashSet<DatastoreProfile> datastores;
   HashSet<ClusterProfile> clusters;
   HashSet<ConnectionProfile> connections;

   /*
    * build the cloud simulator blueprint. Create the according instance of the
    * templates only add connections of new instances.
    */
   public CloudSimulator buildCloud(
            final PlacementSolver solver,
            final HashMap<String, Object> instanceMap,
            final HashMap<String, Profile> templateMap) {
      CloudSimulator cloud = new CloudSimulatorImpl(solver);
      for (DatastoreProfile datastoreEntity : this.datastores) {
         HashMap<String, Datastore> datastores = datastoreEntity
                  .buildDatastore(templateMap, instanceMap);
         for (Datastore datastore : datastores.values()) {
            cloud.addDatastore(datastore);
         }
      }

      for (ClusterProfile clusterEntity : this.clusters) {
         Map<String, Cluster> clusters = clusterEntity
                  .buildCluster(templateMap, instanceMap);
         for (Cluster cluster : clusters.values()) {
            cloud.addCluster(cluster);
         }
      }

      for (ConnectionProfile connectionEntity : this.connections) {
         // A cluster-level connection links every resolved datastore to every resolved cluster;
         // otherwise every datastore is linked to every host, so for example 2 datastores and 3
         // hosts give 6 links.
         if (connectionEntity.isClusterLevel()) {
            for (Cluster cluster : connectionEntity.getClusters(templateMap, instanceMap)
                     .values()) {
               for (Datastore datastore : connectionEntity.getDatastores(templateMap,
                        instanceMap).values()) {
                  cloud.addConnectivity(datastore, cluster);
               }
            }
         } else {
            for (Host host : connectionEntity.getHosts(templateMap, instanceMap)
                     .values()) {
               for (Datastore datastore : connectionEntity.getDatastores(templateMap,
                        instanceMap).values()) {
                  cloud.addConnectivity(datastore, host);
               }
            }
         }
      }

      return cloud;
   }

   public static InventoryProfile loadInventory(final String path, final XStream xstream) {
      InventoryProfile inventory = null;
      // The resource is found on the classpath through the system class loader; an IOException is
      // logged at debug level and null is returned.
      try (InputStream stream = ClassLoader.getSystemResourceAsStream(path)) {
         inventory = (InventoryProfile) xstream.fromXML(stream);
         stream.close();
      } catch (IOException e) {
         logger.debug(e.toString());
      }
      return inventory;
   }

}
