/*
 * Models a cloud for placement simulation: it holds clusters and datastores keyed by URI, links
 * hosts and datastores on both ends, and places and frees VMs while recording which cluster holds
 * each VM and which datastore holds each virtual disk. CPU, memory, storage and per-profile
 * storage totals are cached in fields. updateStatistics rebuilds them only when updateFlag is set.
 * The add, remove, deploy and release methods set that flag, while the connectivity methods call
 * requireUpdates on the affected cluster. Reporting methods log a summary or write the topology as
 * a Graphviz DOT graph. A PlacementFacadeImpl built from the given solver is created once and
 * handed out by getPlacementFacade.
 */
package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.PlacementFacade;
import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This is implementation class of CloudSimulator <br/>
 */
public class CloudSimulatorImpl implements CloudSimulator {

   /**
    * Constructor of CloudSimulatorImpl.
    * 
    * @param solver The placement solver.
    */
   public CloudSimulatorImpl(PlacementSolver solver) {
      // With no clusters or datastores the zero-initialized totals are already correct, so no
      // rebuild is pending yet.
      updateFlag = false;
      // Built once per simulator, so getPlacementFacade always returns this same instance.
      placementFacade = new PlacementFacadeImpl(solver);
   }

   /**
    * Enable the auto mode in the cloud simulator.
    * 
    * @param flag The boolean whether use auto mode.
    */
   @Override
   public void setAuto(boolean flag) {
      this.auto = flag;
   }

   /**
    * Get whether auto mode is enabled for the cloud simulator.
    * 
    * @return The boolean whether use auto mode.
    */
   @Override
   public boolean getAuto() {
      return this.auto;
   }

   @Override
   public PlacementFacade getPlacementFacade() {
      return placementFacade;
   }

   @Override
   public int getNumVms() {
      // The VM count is summed from the clusters during a rebuild, so the cache must be refreshed
      // before reading it.
      updateStatistics();
      return numVms;
   }

   @Override
   public int getNumHosts() {
      updateStatistics();
      return numHosts;
   }

   @Override
   public int getNumDatastores() {
      // Datastore and cluster counts come straight from the map sizes, so unlike the VM and host
      // counts they need no cache refresh.
      return datastores.size();
   }

   @Override
   public int getNumClusters() {
      return clusters.size();
   }

   /**
    * Shared precondition for adding and removing a cluster. The cluster must be non-null, must
    * belong to the given cloud (none when adding, this one when removing), and must not be busy.
    */
   private void checkCluster(Cluster cluster, CloudSimulator parent) {
      if (cluster == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }

      // The comparison is by reference. When adding, parent is null, so a cluster owned by any
      // cloud, this one included, gives CLUSTER_ALREADY_ATTACHED. When removing, a cluster owned
      // by another cloud or by none gives CLUSTER_NOT_FOUND.
      if (cluster.getParentCloud() != parent) {
         throw new PlacementSimulatorException(parent == null ? ErrorCode.CLUSTER_ALREADY_ATTACHED
               : ErrorCode.CLUSTER_NOT_FOUND);
      }

      if (cluster.isBusy() == true) {
         throw new PlacementSimulatorException(ErrorCode.ENTITY_NOT_EMPTY);
      }

   }

   @Override
   public void addCluster(Cluster cluster) {
      checkCluster(cluster, null);
      // The parent link is set before the map entry. A second cluster with an equal URI replaces
      // the first in the map.
      cluster.setParentCloud(this);
      clusters.put(cluster.getUri(), cluster);
      updateFlag = true;
   }

   @Override
   public void removeCluster(Cluster cluster) {
      checkCluster(cluster, this);
      cluster.removeParentCloud();
      clusters.remove(cluster.getUri());
      updateFlag = true;
   }

   /**
    * Applies the same three checks as checkCluster (null, owning cloud, busy), using the datastore
    * error codes.
    */
   private void checkDatastore(Datastore ds, CloudSimulator parent) {
      if (ds == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }

      if (ds.getParentCloud() != parent) {
         throw new PlacementSimulatorException(parent == null ? ErrorCode.DATASTORE_ALREADY_ATTACHED
               : ErrorCode.DATASTORE_NOT_FOUND);
      }

      if (ds.isBusy() == true) {
         throw new PlacementSimulatorException(ErrorCode.ENTITY_NOT_EMPTY);
      }
   }

   @Override
   public void addDatastore(Datastore datastore) {
      checkDatastore(datastore, null);
      datastore.setParentCloud(this);
      datastores.put(datastore.getUri(), datastore);
      updateFlag = true;
   }

   @Override
   public void removeDatastore(Datastore datastore) {
      checkDatastore(datastore, this);
      datastore.removeParentCloud();
      datastores.remove(datastore.getUri());
      updateFlag = true;
   }

   @Override
   public void addConnectivity(Datastore datastore, Host host) {
      if (datastore == null || host == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }

      // containsValue compares against every registered datastore, so the cost grows linearly with
      // their number.
      if (!datastores.containsValue(datastore)) {
         throw new PlacementSimulatorException(ErrorCode.DATASTORE_NOT_FOUND);
      }

      // A host counts as part of this cloud only through its parent cluster, which must be one of
      // the registered clusters.
      if (!clusters.containsValue(host.getParentCluster())) {
         throw new PlacementSimulatorException(ErrorCode.HOST_NOT_FOUND);
      }

      // Throws only when both ends already record the link. A link recorded on one side only
      // passes, and both connect calls below still run.
      if (datastore.getConnectedHosts().contains(host)
            && host.getConnectedDatastores().contains(datastore)) {
         throw new PlacementSimulatorException(ErrorCode.CONNECTION_ALREADY_EXISTS);
      }

      // The link is recorded on both ends. removeConnectivity later requires both records before
      // it disconnects.
      datastore.connectToHost(host);
      host.connectToDatastore(datastore);

      // Marks the host's own cluster as changed instead of setting updateFlag directly.
      host.getParentCluster().requireUpdates();

   }

   /**
    * The datastore is checked before the cluster, so when both are foreign the error is
    * DATASTORE_NOT_FOUND.
    */
   private void checkClusterAndDatastore(Cluster cluster, Datastore datastore) {
      if (datastore == null || cluster == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }

      if (!datastores.containsValue(datastore)) {
         throw new PlacementSimulatorException(ErrorCode.DATASTORE_NOT_FOUND);
      }

      if (!clusters.containsValue(cluster)) {
         throw new PlacementSimulatorException(ErrorCode.CLUSTER_NOT_FOUND);
      }
   }

   @Override
   public void addConnectivity(Datastore datastore, Cluster cluster) {
      // Only hosts in the cluster at this moment are connected. A cluster with no hosts passes
      // both loops and only gets requireUpdates.
      checkClusterAndDatastore(cluster, datastore);

      // Every host is checked before any is connected, so a host that is already connected
      // leaves the cluster unchanged.
      for (Host iter : cluster.getHosts()) {
         if (datastore.getConnectedHosts().contains(iter)
               && iter.getConnectedDatastores().contains(datastore)) {
            throw new PlacementSimulatorException(ErrorCode.CONNECTION_ALREADY_EXISTS);
         }
      }
      for (Host iter : cluster.getHosts()) {
         datastore.connectToHost(iter);
         iter.connectToDatastore(datastore);
      }

      cluster.requireUpdates();

   }

   @Override
   public void removeConnectivity(Datastore datastore, Host host) {
      if (datastore == null || host == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }

      if (!datastores.containsValue(datastore)) {
         throw new PlacementSimulatorException(ErrorCode.DATASTORE_NOT_FOUND);
      }

      // A host whose parent cluster is not registered here is reported as CLUSTER_NOT_FOUND.
      if (!clusters.containsValue(host.getParentCluster())) {
         throw new PlacementSimulatorException(ErrorCode.CLUSTER_NOT_FOUND);
      }

      // Both ends must record the link. A link that only one side holds is treated as not found.
      if (!datastore.getConnectedHosts().contains(host)
            || !host.getConnectedDatastores().contains(datastore)) {
         throw new PlacementSimulatorException(ErrorCode.CONNECTION_NOT_FOUND);
      }

      datastore.disconnectWithHost(host);
      host.disconnectWithDatastore(datastore);

      host.getParentCluster().requireUpdates();

   }

   @Override
   public void removeConnectivity(Datastore datastore, Cluster cluster) {

      checkClusterAndDatastore(cluster, datastore);

      // Every host in the cluster must already be connected. All are checked before any is
      // disconnected, so a host that is not connected leaves the cluster unchanged.
      for (Host iter : cluster.getHosts()) {
         if (!datastore.getConnectedHosts().contains(iter)
               || !iter.getConnectedDatastores().contains(datastore)) {
            throw new PlacementSimulatorException(ErrorCode.CONNECTION_NOT_FOUND);
         }
      }
      for (Host iter : cluster.getHosts()) {
         datastore.disconnectWithHost(iter);
         iter.disconnectWithDatastore(datastore);
      }

      cluster.requireUpdates();

   }

   @Override
   public Map<URI, Cluster> getClusters() {
      // Returns the internal map itself, not a copy, so edits made through it skip the checks and
      // do not set updateFlag.
      return clusters;
   }

   @Override
   public Map<URI, Datastore> getDatastores() {
      return datastores;
   }

   @Override
   public Cluster getCluster(URI uri) {
      // HashMap.get returns null for an unknown URI, so no exception is thrown here.
      return clusters.get(uri);
   }

   /**
    * Package-private, so classes in this package, such as clusters, can mark the cloud's totals as
    * stale.
    */
   void requireUpdates() {
      updateFlag = true;
   }

   /**
    * Trigger update statistics, and stats the data together in all clusters and datastores.
    * 
    */
   private void updateStatistics() {
      // Totals are cached and rebuilt only when updateFlag is set. Adding or removing clusters or
      // datastores and deploying or releasing VMs set it, and so does a cluster of this cloud
      // whose hosts or connections change (requireUpdates). Every getter that reads a cached
      // total must call this first.
      if (updateFlag) {

         // Every total is zeroed before summing, so values from an earlier rebuild are not added
         // twice.
         this.cpuTotalMHz = 0;
         this.cpuConfiguredMHz = 0;
         this.cpuUsedMHz = 0;
         this.cpuReservedMHz = 0;
         this.cpuLimitMHz = 0;
         this.cpuConfiguredMHz = 0;

         this.memTotalMB = 0;
         this.memConfiguredMB = 0;
         this.memUsedMB = 0;
         this.memReservedMB = 0;
         this.memLimitMB = 0;
         this.memConfiguredMB = 0;

         this.storageTotalMB = 0;
         this.storageConfiguredMB = 0;
         this.storageUsedMB = 0;
         this.storageConfiguredMB = 0;

         this.numVms = 0;
         this.numHosts = 0;

         // The profile maps are emptied, so a profile whose last datastore is gone disappears and
         // its getters then throw PROFILE_TYPE_NOT_FOUND.
         this.storageProfileTotalMB.clear();
         this.storageProfileUsedMB.clear();
         this.storageProfileConfiguredMB.clear();

         // CPU, memory, VM and host figures come only from clusters. Storage comes only from the
         // datastore loop below.
         for (Cluster iter : clusters.values()) {
            this.cpuTotalMHz += iter.getTotalCapacity(ResourceType.CPU);
            this.cpuUsedMHz += iter.getUtilizedCapacity(ResourceType.CPU);
            this.cpuReservedMHz += iter.getReservedCapacity(ResourceType.CPU);
            this.cpuLimitMHz += iter.getLimitCapacity(ResourceType.CPU);
            this.cpuConfiguredMHz += iter.getConfiguredCapacity(ResourceType.CPU);

            this.memTotalMB += iter.getTotalCapacity(ResourceType.MEM);
            this.memUsedMB += iter.getUtilizedCapacity(ResourceType.MEM);
            this.memReservedMB += iter.getReservedCapacity(ResourceType.MEM);
            this.memLimitMB += iter.getLimitCapacity(ResourceType.MEM);
            this.memConfiguredMB += iter.getConfiguredCapacity(ResourceType.MEM);

            this.numVms += iter.getNumVms();
            this.numHosts += iter.getNumHosts();
         }

         for (Datastore iter : datastores.values()) {
            // The first datastore of a profile seeds the entry and later ones add to it. For
            // example, two datastores of one profile with totals 500 and 300 give 500 and then
            // 800.
            if (this.storageProfileTotalMB.containsKey(iter.getProfile())) {
               this.storageProfileTotalMB.put(iter.getProfile(), this.storageProfileTotalMB.get(iter
                     .getProfile()) + iter.getTotalCapacity());
               this.storageProfileUsedMB.put(iter.getProfile(), this.storageProfileUsedMB.get(iter
                     .getProfile()) + iter.getUtilizedCapacity());
               this.storageProfileConfiguredMB.put(iter.getProfile(), this.storageProfileConfiguredMB
                     .get(iter.getProfile()) + iter.getConfiguredCapacity());
            } else {
               this.storageProfileTotalMB.put(iter.getProfile(), iter.getTotalCapacity());
               this.storageProfileUsedMB.put(iter.getProfile(), iter.getUtilizedCapacity());
               this.storageProfileConfiguredMB.put(iter.getProfile(), iter.getConfiguredCapacity());
            }

            // The cloud-wide storage totals sum every datastore, whatever its profile.
            this.storageTotalMB += iter.getTotalCapacity();
            this.storageUsedMB += iter.getUtilizedCapacity();
            this.storageConfiguredMB += iter.getConfiguredCapacity();
         
         }

         // Cleared only after both loops finish. If a cluster or datastore call throws midway, the
         // flag stays set and the next getter rebuilds again.
         updateFlag = false;
      }
   }

   @Override
   public long getTotalCapacity(ResourceType resourceType) {
      updateStatistics();
      // STORAGE is answered from the datastore totals. Any other value throws
      // RESOURCE_TYPE_INVALID.
      switch (resourceType) {
         case CPU: {
            return this.cpuTotalMHz;
         }
         case MEM: {
            return this.memTotalMB;
         }
         case STORAGE: {
            return this.storageTotalMB;
         }
         default: {
            throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
         }
      }
   }

   @Override
   public long getTotalCapacityForProfile(ProfileType profileType) {
      updateStatistics();

      // An unknown profile throws instead of returning zero.
      if (storageProfileTotalMB.containsKey(profileType)) {
         return storageProfileTotalMB.get(profileType);
      } else {
         throw new PlacementSimulatorException(ErrorCode.PROFILE_TYPE_NOT_FOUND);
      }
   }

   @Override
   public long getConfiguredCapacity(ResourceType resourceType) {
      updateStatistics();

      switch (resourceType) {
         case CPU: {
            return this.cpuConfiguredMHz;
         }
         case MEM: {
            return this.memConfiguredMB;
         }
         case STORAGE: {
            return this.storageConfiguredMB;
         }
         default: {
            throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
         }
      }

   }

   @Override
   public long getConfiguredCapacityForProfile(ProfileType profileType) {
      updateStatistics();
      if (storageProfileConfiguredMB.containsKey(profileType)) {
         return storageProfileConfiguredMB.get(profileType);
      } else {
         throw new PlacementSimulatorException(ErrorCode.PROFILE_TYPE_NOT_FOUND);
      }
   }

   @Override
   public long getUtilizedCapacity(ResourceType resourceType) {
      updateStatistics();
      switch (resourceType) {
         case CPU: {
            return this.cpuUsedMHz;
         }
         case MEM: {
            return this.memUsedMB;
         }
         case STORAGE: {
            return this.storageUsedMB;
         }
         default: {
            throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
         }
      }
   }

   @Override
   public long getUtilizedCapacityForProfile(ProfileType profileType) {
      updateStatistics();
      if (storageProfileUsedMB.containsKey(profileType)) {
         return storageProfileUsedMB.get(profileType);
      } else {
         throw new PlacementSimulatorException(ErrorCode.PROFILE_TYPE_NOT_FOUND);
      }
   }

   @Override
   public long getReservedCapacity(ResourceType resourceType) {
      updateStatistics();
      // Reservations are tracked only for CPU and MEM, so STORAGE falls to the default case and
      // throws.
      switch (resourceType) {
         case CPU: {
            return this.cpuReservedMHz;
         }
         case MEM: {
            return this.memReservedMB;
         }
         default: {
            throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
         }
      }
   }

   @Override
   public long getLimitCapacity(ResourceType resourceType) {
      updateStatistics();
      // Like reservations, limits exist only for CPU and MEM. STORAGE throws.
      switch (resourceType) {
         case CPU: {
            return this.cpuLimitMHz;
         }
         case MEM: {
            return this.memLimitMB;
         }
         default: {
            throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
         }
      }
   }

   @Override
   public long getAvailableCapacity(ResourceType resourceType) {
      // Example: total CPU 8000 MHz and used 4500 MHz give 3500. The second getter finds the flag
      // already cleared, so it does not rebuild again.
      return getTotalCapacity(resourceType) - getUtilizedCapacity(resourceType);
   }

   @Override
   public long getAvailableCapacityForProfile(ProfileType profileType) {
      // Throws PROFILE_TYPE_NOT_FOUND if no datastore has this profile.
      return getTotalCapacityForProfile(profileType) - getUtilizedCapacityForProfile(profileType);
   }

   @Override
   public void deployVm(VM vm, Cluster cluster, Map<VirtualDisk, Datastore> vdiskMap) {

      // Assertions run only when enabled in the JVM. Without them, a null cluster is rejected
      // below as CLUSTER_NOT_FOUND.
      assert(vm != null);
      assert(cluster != null);

      if (!clusters.containsValue(cluster)) {
         throw new PlacementSimulatorException(ErrorCode.CLUSTER_NOT_FOUND);
      }

      // A VM that already has a parent host is treated as placed and is rejected.
      if (vm.getParentHost() != null) {
         throw new PlacementSimulatorException(ErrorCode.VM_ALREADY_DEPLOYED);
      }

      if (vdiskMap != null) {
         // The caller's keys must match the VM's virtual disks exactly, with none missing and none
         // extra.
         if (!vdiskMap.keySet().equals(vm.getVirtualDisks())) {
            throw new PlacementSimulatorException(ErrorCode.VDISK_NOT_FOUND);
         }

         // Every target datastore must belong to this cloud. All checks run before
         // cluster.deployVm, so a rejected map leaves the simulator unchanged.
         if (!datastores.values().containsAll(vdiskMap.values())) {
            throw new PlacementSimulatorException(ErrorCode.DATASTORE_NOT_FOUND);
         }

         // The cluster places the VM, then each disk goes to the datastore chosen by the caller.
         cluster.deployVm(vm);
         this.vmToClusterMap.put(vm, cluster);

         for (VirtualDisk iter : vdiskMap.keySet()) {
            // Each disk is deployed and recorded, so releaseVm and getDatastoresForVm can find its
            // datastore later.
            vdiskMap.get(iter).deployVdisk(iter);
            this.vdiskToDatastoreMap.put(iter, vdiskMap.get(iter));
         }
         
         updateFlag = true;
      } else {
         // Let the cluster choose the datastores for the virtual disks
         Map<VirtualDisk, Datastore> vdiskAllocMap = cluster.deployVm(vm);

         // Recorded only after the cluster deploy returns, so if that deploy throws, no mapping is
         // left behind.
         this.vmToClusterMap.put(vm, cluster);

         if (!vdiskAllocMap.keySet().isEmpty()) {
            for (VirtualDisk iter : vdiskAllocMap.keySet()) {
               vdiskAllocMap.get(iter).deployVdisk(iter);
               this.vdiskToDatastoreMap.put(iter, vdiskAllocMap.get(iter));
            }
         }
         
         updateFlag = true;
      }
   }

   @Override
   public void releaseVm(VM vm) {
      assert(vm != null);

      // Only VMs deployed through this cloud are known. A VM deployed directly on a cluster is not
      // found here.
      if (!vmToClusterMap.containsKey(vm)) {
         throw new PlacementSimulatorException(ErrorCode.VM_NOT_FOUND);
      }

      // The cluster releases the VM before its mapping is dropped. Then each disk is released from
      // its recorded datastore.
      this.vmToClusterMap.get(vm).releaseVm(vm);
      this.vmToClusterMap.remove(vm);

      for (VirtualDisk iter : vm.getVirtualDisks()) {
         // Every disk of the VM must have been recorded at deploy time, since the lookup result is
         // used directly.
         this.vdiskToDatastoreMap.get(iter).releaseVdisk(iter);
         this.vdiskToDatastoreMap.remove(iter);
      }
      
      updateFlag = true;
   }

   @Override
   public Cluster getClusterForVm(VM vm) {
      assert(vm != null);

      if (!vmToClusterMap.containsKey(vm)) {
         throw new PlacementSimulatorException(ErrorCode.VM_NOT_FOUND);
      }

      return vmToClusterMap.get(vm);
   }

   @Override
   public Host getHostForVm(VM vm) {
      // Throws VM_NOT_FOUND through getClusterForVm when the VM was not deployed by this cloud.
      return getClusterForVm(vm).getHostForVm(vm);
   }

   @Override
   public Map<VirtualDisk, Datastore> getDatastoresForVm(VM vm) {

      if (vm == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }
      if (!vmToClusterMap.containsKey(vm)) {
         throw new PlacementSimulatorException(ErrorCode.VM_NOT_FOUND);
      }

      // A new map is built on every call. A disk with no recorded datastore maps to null.
      Map<VirtualDisk, Datastore> ret = new HashMap<>();
      for (VirtualDisk iter : vm.getVirtualDisks()) {
         ret.put(iter, vdiskToDatastoreMap.get(iter));
      }

      return ret;
   }

   @Override
   public void printInfo(Logger logger, LogLevel level) {
      logger.info("===========================================================");
      logger.info("=---------------------------------------------------------=");
      logger.info("=-------------- Cloud Simulator Statistics ---------------=");
      logger.info("=---------------------------------------------------------=");
      logger.info("===========================================================");

      // The placeholders {0} to {4} take the cloud name and the counts. getNumHosts and getNumVms
      // refresh the cache first.
      logger.info("=----------------- {0} has {1} cluster, {2} hosts, {3} storages, {4} vms -------------------", "V-CLOUD", getNumClusters(), getNumHosts(), getNumDatastores(), getNumVms());

      // Levels other than CLUSTER, HOST and VM print only the banner and the summary line. Every
      // line is logged at info, whatever the level.
      if (level == LogLevel.CLUSTER || level == LogLevel.HOST || level == LogLevel.VM) {
         for (Cluster iter : clusters.values()) {
            iter.printInfo(logger, "", level);
         }

         for (Datastore iter : datastores.values()) {
            iter.printInfo(logger, "", level);
         }
      }

   }

   /**
    * UUID.toString has five hyphen-separated hex groups (8-4-4-4-12), and index 1 picks the
    * second. For example, 123e4567-e89b-12d3-a456-426614174000 becomes e89b.
    */
   public static String toCompactId(UUID id) {
      return id.toString().split("-")[1];
   }

   @Override
   public void printDotFile(String outputPath) {

      // If the file cannot be opened, the stack trace is printed and the method returns without
      // writing anything.
      FileOutputStream fs = null;
      try {
         fs = new FileOutputStream(outputPath);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         return;
      }
      // The graph runs from cloud to clusters, clusters to hosts, and hosts to their connected
      // datastores.
      PrintWriter dotPw = new PrintWriter(fs);

      //Init
      dotPw.println("digraph cloud { ");

      dotPw.println("cloud [fillcolor=green, style=filled, fontsize=25];");

      for (Cluster iter: clusters.values()) {
         // Capacities are divided by 1000.0 for display, so 2500 MHz becomes 2.5GHz. The label is
         // quoted because it holds record separators.
         String clusterCapacityLabel = "\"cluster-" + toCompactId(iter.getId()) + "|(" + 
               iter.getAvailableCapacity(ResourceType.CPU) / 1000.0 + "GHz, " + iter.getAvailableCapacity(ResourceType.MEM) / 1000.0 + "GB)\\n[" + iter.getTotalCapacity(ResourceType.CPU) / 1000.0 + "GHz, " + iter.getTotalCapacity(ResourceType.MEM) / 1000.0 + "GB]\"";

         dotPw.println("cluster" + toCompactId(iter.getId()) + " [label=" + clusterCapacityLabel + ", fillcolor=" + iter.getConfigStatus() + ", style=filled, shape=record, fontsize=20];");
         dotPw.println("cloud -> cluster" + toCompactId(iter.getId()));

         for (Host hIter : iter.getHosts()) {
            String capacityLabel = "host-" + toCompactId(hIter.getId()) + "|(" + 
                  hIter.getAvailableCapacity(ResourceType.CPU) / 1000.0 + "GHZ, " + hIter.getAvailableCapacity(ResourceType.MEM) / 1000.0 + "GB)\\n[" + hIter.getTotalCapacity(ResourceType.CPU) / 1000.0 + "GHZ, " + hIter.getTotalCapacity(ResourceType.MEM) / 1000.0 + "GB]";
            // A host with VMs gets an extra record field listing them. The written \n is DOT's
            // line break, and the outer braces flip the record layout.
            if (hIter.getNumVms() != 0) {
               capacityLabel += "|";
               for (VM vmIter : hIter.getVms()) {
                  capacityLabel += "vm-" + toCompactId(vmIter.getId()) + "\\n";
               }
               capacityLabel = "\"{" + capacityLabel + "}\"";
            } else {
               capacityLabel = "\"{" + capacityLabel + "}\"";
            }
            dotPw.println("host" + toCompactId(hIter.getId()) + " [label=" + capacityLabel + ", fillcolor=" + hIter.getConfigStatus() + ", style=filled, shape=record, fontsize=20];");
            dotPw.println("cluster" + toCompactId(iter.getId()) + " -> host" + toCompactId(hIter.getId()));

            //add the datastore
            for (Datastore dIter: hIter.getConnectedDatastores()) {
               // Datastore capacity is divided by 1000.0 and labelled GB, in the same way as the
               // memory figures.
               String datastoreCapacityLabel = "datastore-" + toCompactId(dIter.getId()) +  "|(" + dIter.getAvailableCapacity() / 1000.0 + "GB)\\n["+ dIter.getTotalCapacity() / 1000.0 + "GB]";
               if (dIter.getNumVdisks() != 0) {
                  datastoreCapacityLabel += "|";
                  for (VirtualDisk vdiskIter : dIter.getVirtualDisks()) {
                     datastoreCapacityLabel += "vdisk-" + toCompactId(vdiskIter.getId()) + "\\n";
                  }
                  datastoreCapacityLabel = "\"{" + datastoreCapacityLabel + "}\"";
               } else {
                  datastoreCapacityLabel = "\"{" + datastoreCapacityLabel + "}\"";
               }

               // A datastore linked to several hosts is written once per host. DOT merges repeated
               // node ids, so it shows as one node with an edge from each host. Datastores with no
               // host are never drawn.
               dotPw.println("datastore" + toCompactId(dIter.getId()) + " [label=" + datastoreCapacityLabel + ", fillcolor=" + dIter.getConfigStatus() + ", style=filled, shape=record, fontsize=20];");
               dotPw.println("host" + toCompactId(hIter.getId()) + " -> datastore" + toCompactId(dIter.getId()));
            }
         }
      }

      //Close
      dotPw.println("}");
      // Closing the writer flushes its buffer and closes the underlying file stream.
      dotPw.close();
   }

   /**
    * Registered clusters keyed by URI. These values are the reference for every membership check.
    */
   private final HashMap<URI, Cluster> clusters = new HashMap<>();
   private final HashMap<URI, Datastore> datastores = new HashMap<>();
   /**
    * An entry is added on deploy and removed on release. Its keys are the VMs this cloud knows.
    */
   private final HashMap<VM, Cluster> vmToClusterMap = new HashMap<>();
   /**
    * Maps each deployed virtual disk to its datastore. releaseVm and getDatastoresForVm read it.
    */
   private final HashMap<VirtualDisk, Datastore> vdiskToDatastoreMap = new HashMap<>();
   /**
    * When true, the cached totals below are stale and the next statistics getter rebuilds them.
    */
   private boolean updateFlag;

   /**
    * Cached sums over the clusters. They are valid only while updateFlag is false.
    */
   private long cpuTotalMHz;
   private long cpuConfiguredMHz;
   private long cpuUsedMHz;
   private long cpuReservedMHz;
   private long cpuLimitMHz;

   private long memTotalMB;
   private long memConfiguredMB;
   private long memUsedMB;
   private long memReservedMB;
   private long memLimitMB;

   private long storageTotalMB;
   /**
    * Per-profile sums over the datastores. They hold only profiles present at the last rebuild.
    */
   private final HashMap<ProfileType, Long> storageProfileTotalMB = new HashMap<>();
   private final HashMap<ProfileType, Long> storageProfileUsedMB = new HashMap<>();
   private final HashMap<ProfileType, Long> storageProfileConfiguredMB = new HashMap<>();
   private long storageUsedMB;
   private long storageConfiguredMB;

   private int numVms;
   private int numHosts;

   private final PlacementFacade placementFacade;
   /**
    * Only stored and returned by setAuto and getAuto. Nothing else in this class reads it.
    */
   private boolean auto;
}
