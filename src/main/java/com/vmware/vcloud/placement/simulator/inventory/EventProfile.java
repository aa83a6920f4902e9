/*
 * Turns one scenario event entry from the XML into simulator events. getEvent chooses the kind of
 * event from which entity profiles are set, and the operation from the action string. It builds
 * the entities through those profiles and wraps them with the entry's timestamp. Building goes
 * through the shared instanceMap and templateMap, so reference profiles resolve to objects that
 * the inventory or earlier entries registered, while non-reference profiles create and register
 * new ones. The is*Event checks overlap, so the order of the if-chain in getEvent decides which
 * kind wins.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.event.AddClustersEvent;
import com.vmware.vcloud.placement.simulator.event.AddDatastoresEvent;
import com.vmware.vcloud.placement.simulator.event.AddHostsToClusterEvent;
import com.vmware.vcloud.placement.simulator.event.ConnectClustersToDatastoresEvent;
import com.vmware.vcloud.placement.simulator.event.ConnectHostsToDatastoresEvent;
import com.vmware.vcloud.placement.simulator.event.CreateVmRuleGroupsEvent;
import com.vmware.vcloud.placement.simulator.event.DeployVMsEvent;
import com.vmware.vcloud.placement.simulator.event.DisconnectClustersWithDatastoresEvent;
import com.vmware.vcloud.placement.simulator.event.DisconnectHostsWithDatastoresEvent;
import com.vmware.vcloud.placement.simulator.event.Event;
import com.vmware.vcloud.placement.simulator.event.ReleaseVMsEvent;
import com.vmware.vcloud.placement.simulator.event.RemoveClustersEvent;
import com.vmware.vcloud.placement.simulator.event.RemoveDatastoresEvent;
import com.vmware.vcloud.placement.simulator.event.RemoveHostsFromClusterEvent;
import com.vmware.vcloud.placement.simulator.impl.Cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class EventProfile extends Profile {

   HostProfile host;
   ClusterProfile cluster;
   VMProfile vm;
   VmRuleGroupProfile vmRuleGroup;
   VirtualDiskProfile vdisk;
   DatastoreProfile datastore;

   /**
    * Selects the operation within the event kind: attach/remove for clusters, datastores and
    * hosts, deploy/release for VMs, create for rule groups, and connect/disconnect for
    * connections; any other value produces no event.
    */
   String action;
   /**
    * Every event produced from this entry carries this same timestamp.
    */
   Long timestamp;

   /*
    * can deploy a VM group (same VM *), individual VM.<br>
    * Result events are put in a LinkedList<Event> event
    */
   public LinkedList<Event> getEvent(final HashMap<String, Object> instanceMap, final HashMap<String, Profile> templateMap) {

      // Host events can yield one event per cluster, hence a list; an entry whose kind or action
      // matches no branch returns it empty.
      LinkedList<Event> events = new LinkedList<>();

      // The cluster and datastore branches test with "attach".equals(action), so a null action
      // gives no event there; the later branches call action.equals and need a non-null action.
      if (isClusterEvent()) {
         if ("attach".equals(action)) {
            events.add(new AddClustersEvent(timestamp,
                     new ArrayList<Cluster>(cluster.buildCluster(templateMap, instanceMap).values())));
         }
         else if ("remove".equals(action)) {
            events.add(new RemoveClustersEvent(timestamp,
                     new ArrayList<Cluster>(cluster
                              .buildCluster(templateMap, instanceMap).values())));
         }

      }
      else if (isDatastoreEvent()) {
         if ("attach".equals(action)) {
            events.add(new AddDatastoresEvent(timestamp,
                     new ArrayList<>(datastore.buildDatastore(
                              templateMap, instanceMap).values())));
         }
         else if ("remove".equals(action)) {
            events.add(new RemoveDatastoresEvent(timestamp,
                     new ArrayList<>(datastore.buildDatastore(
                              templateMap, instanceMap).values())));
         }

      }
      else if (isHostEvent()) {
         if (action.equals("attach")) {
            // One event is made per cluster, and the hosts are built again on each pass. For
            // non-reference host profiles, each event therefore gets its own new Host objects.
            // With several clusters, each cluster's hosts are keyed under the cluster's name, as
            // the inventory's own hosts are, so cRef and cIndex find them; a single cluster's
            // hosts keep their bare names.
            HashMap<String, Cluster> clusters = cluster.buildCluster(templateMap, instanceMap);
            for (Map.Entry<String, Cluster> c : clusters.entrySet()) {
               events.add(new AddHostsToClusterEvent(timestamp,
                        new ArrayList<>(host.buildHost(templateMap,
                                 instanceMap, clusters.size() > 1 ? c.getKey() : null).values()), c.getValue()));
            }
         }
         else if (action.equals("remove")) {
            // Each cluster's event gets hosts built afresh with an empty prefix; a reference host
            // profile ignores the prefix and resolves to the same Host objects on every pass.
            for (Cluster c : cluster.buildCluster(templateMap, instanceMap)
                     .values()) {
               events.add(new RemoveHostsFromClusterEvent(timestamp,
                        new ArrayList<>(host.buildHost(templateMap,
                                 instanceMap, "").values()), c));
            }
         }
      }
      else if (isVMEvent()) {

         if (action.equals("deploy")) {
            events.add(new DeployVMsEvent(timestamp, new ArrayList<>(vm
                     .buildVMs(templateMap, instanceMap).values())));
         }
         else if (action.equals("release")) {
            events.add(new ReleaseVMsEvent(timestamp, new ArrayList<>(vm
                     .buildVMs(templateMap, instanceMap).values())));
         }
      }
      else if (isVmRuleGroupEvent()) {

         if (action.equals("create")) {
            events.add(new CreateVmRuleGroupsEvent(timestamp, new ArrayList<>(
                     vmRuleGroup.buildVmRuleGroups(templateMap, instanceMap).values())));
         }
      }
      else if (isHostConnectionEvent()) {
         if (action.equals("connect")) {
            // Datastores and hosts are built independently, and both complete lists go into a
            // single event.
            events.add(new ConnectHostsToDatastoresEvent(timestamp,
                     new ArrayList<>(datastore.buildDatastore(
                              templateMap, instanceMap).values()),
                     new ArrayList<>(host.buildHost(templateMap,
                              instanceMap, "").values())));
         }
         else if (action.equals("disconnect")) {
            events.add(new DisconnectHostsWithDatastoresEvent(timestamp,
                     new ArrayList<>(datastore.buildDatastore(
                              templateMap, instanceMap).values()),
                     new ArrayList<>(host.buildHost(templateMap,
                              instanceMap, "").values())));
         }
      }
      else if (isClusterConnectionEvent()) {
         if (action.equals("connect")) {
            events.add(new ConnectClustersToDatastoresEvent(timestamp,
                     new ArrayList<>(datastore.buildDatastore(
                              templateMap, instanceMap).values()),
                     new ArrayList<Cluster>(cluster.buildCluster(templateMap,
                              instanceMap).values())));
         }
         else if (action.equals("disconnect")) {
            events.add(new DisconnectClustersWithDatastoresEvent(timestamp,
                     new ArrayList<>(datastore.buildDatastore(
                              templateMap, instanceMap).values()),
                     new ArrayList<Cluster>(cluster.buildCluster(templateMap,
                              instanceMap).values())));
         }

      }

      return events;

   }

   /**
    * True only for a cluster with no datastore and no host; cluster plus host is a host event, and
    * cluster plus datastore is a cluster connection event.
    */
   public boolean isClusterEvent() {
      if (cluster != null && datastore == null && host == null) {
         return true;
      }
      return false;
   }
   
   public boolean isDatastoreEvent() {
      if (datastore != null && cluster == null && host == null) {
         return true;
      }
      return false;
   }
   
   /**
    * Tested before the connection checks, so an entry with cluster, host and datastore all set is
    * treated as a host event.
    */
   public boolean isHostEvent() {
      if (cluster != null && host != null) {
         return true;
      }
      return false;
   }

   /**
    * A vm wins over the connection kinds but not over the cluster, datastore or host kinds tested
    * before it in getEvent.
    */
   public boolean isVMEvent() {
      if (vm != null) {
         return true;
      }
      return false;
   }
   
   public boolean isVmRuleGroupEvent() {
      if (vmRuleGroup != null) {
         return true;
      }
      return false;
   }

   /**
    * Reached in getEvent only when no cluster accompanies the host and datastore, since
    * isHostEvent is tested first.
    */
   public boolean isHostConnectionEvent() {
      if (datastore != null && host != null) {
         return true;
      }
      return false;
   }

   /**
    * Reached in getEvent only with a datastore and a cluster but no host, and no vm or rule group.
    */
   public boolean isClusterConnectionEvent() {
      if (datastore != null && cluster != null) {
         return true;
      }
      return false;
   }
}
