/*
 * Models one simulated host with fixed CPU (MHz) and memory (MB) totals, the set of VMs deployed
 * on it and the datastores it is connected to. Its used, reserved, limit and configured figures
 * are sums over its VMs, computed lazily: deployVm and releaseVm only set updateFlag, and the next
 * capacity getter calls updateStatistics to re-sum them. getConfigStatus turns those sums into a
 * RED, YELLOW or GREEN status against the Cluster thresholds. Datastore links are cleared when the
 * host leaves its cluster, and a datastore cannot be disconnected while any VM here still has a
 * disk on it.
 */
package com.vmware.vcloud.placement.simulator.impl;

import static com.vmware.vcloud.placement.simulator.ResourceType.CPU;
import static com.vmware.vcloud.placement.simulator.ResourceType.MEM;
import static com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode.ENTITY_NOT_EMPTY;
import static com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode.RESOURCE_TYPE_INVALID;

import com.vmware.ssdc.library.types.ManagedEntityStatus;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class Host {
   private final UUID hostId;
   private final HashSet<VM> vmList;
   private final HashSet<Datastore> connectedDatastores;
   private final long cpuTotalMHz;
   private long cpuConfiguredMHz;
   private long cpuUsedMHz;
   private long cpuReservedMHz;
   private long cpuLimitMHz;

   private final long memTotalMB;
   private long memConfiguredMB;
   private long memUsedMB;
   private long memReservedMB;
   private long memLimitMB;

   /**
    * True when the VM set has changed since the aggregate CPU and memory fields were last summed,
    * so those fields are stale until updateStatistics runs.
    */
   private boolean updateFlag;
   private Cluster parentCluster;
   /**
    * Boxed, so both this and numOfCpu may be null; they are stored as given and never checked.
    */
   private final Long hardwareVersion;
   private final Long numOfCpu;

   public Host(final long hostCpuTotalMHz,
               final long hostMemTotalMB,
               final Long versionNumber,
               final Long cpuNum) {
      vmList = new HashSet<>();
      connectedDatastores = new HashSet<>();
      // Each instance gets a fresh random id, so two hosts built with identical arguments are
      // still distinct.
      hostId = UUID.randomUUID();

      cpuTotalMHz = hostCpuTotalMHz;
      memTotalMB = hostMemTotalMB;

      this.updateFlag = false;

      this.hardwareVersion = versionNumber;
      this.numOfCpu = cpuNum;
   }

   public boolean isBusy() {
      // True as soon as at least one VM is deployed.
      return !vmList.isEmpty();
   }

   public int getNumVms() {
      return vmList.size();
   }

   public Long getHardwareVersionNumber() {
      return this.hardwareVersion;
   }

   public Long getNumCpus() {
      return this.numOfCpu;
   }

   public UUID getId() {
      return hostId;
   }

   void setParentCluster(final Cluster cluster) {
      this.parentCluster = cluster;
   }

   void removeParentCluster() {
      // Datastore links are dropped before the parent reference, so a host that leaves its cluster
      // keeps no connections.
      this.clearConnections();
      this.setParentCluster(null);
   }

   public String getConfigStatus() {
      // RED is checked first, so a host over both thresholds reports RED; either resource alone is
      // enough, e.g. CPU over the red line with memory idle still gives RED. For a threshold t,
      // the status trips once used >= total * t.
      if (getTotalCapacity(CPU) * Cluster.RED_THRESHOLD <= getUtilizedCapacity(CPU)
            || getTotalCapacity(MEM) * Cluster.RED_THRESHOLD <= getUtilizedCapacity(MEM)) {
         return ManagedEntityStatus.RED.toString();
      }

      if (getTotalCapacity(CPU) * Cluster.YELLOW_THRESHOLD <= getUtilizedCapacity(CPU)
            || getTotalCapacity(MEM) * Cluster.YELLOW_THRESHOLD <= getUtilizedCapacity(MEM)) {
         return ManagedEntityStatus.YELLOW.toString();
      }

      return ManagedEntityStatus.GREEN.toString();
   }

   void clearConnections() {
      // Each datastore is told to drop this host before the host's own set is emptied.
      for (final Iterator<Datastore> iter = connectedDatastores.iterator();
           iter.hasNext();
           /* empty */) {
         iter.next().disconnectWithHost(this);
      }
      connectedDatastores.clear();
   }

   public Cluster getParentCluster() {
      return parentCluster;
   }

   public Set<VM> getVms() {
      // Returns the live set; adding or removing through it does not set updateFlag, so the cached
      // sums would not be refreshed.
      return vmList;
   }

   /**
    * Initially, we assume that Host don't have any change,
    * and we only update the related informations
    * while any change happened.
    */
   private void updateStatistics() {
      // With the flag clear, the cached fields are returned as they are; a new host starts with
      // the flag false and all fields zero, so an empty host reports zero usage.
      if (updateFlag) {
         // Every aggregate is reset before summing so that a recompute never adds on top of the
         // previous totals.
         cpuUsedMHz = 0;
         cpuReservedMHz = 0;
         cpuLimitMHz = 0;
         cpuConfiguredMHz = 0;
         memUsedMB = 0;
         memReservedMB = 0;
         memLimitMB = 0;
         memConfiguredMB = 0;

         for (final Iterator<VM> iter = vmList.iterator();
              iter.hasNext();
              /* empty */) {
            final VM vm = iter.next();

            cpuConfiguredMHz += vm.getConfiguredCapacity(CPU);
            cpuUsedMHz += vm.getUtilizedCapacity(CPU);
            cpuReservedMHz += vm.getReservedCapacity(CPU);
            cpuLimitMHz += vm.getLimitCapacity(CPU);

            memConfiguredMB += vm.getConfiguredCapacity(MEM);
            memUsedMB += vm.getUtilizedCapacity(MEM);
            memReservedMB += vm.getReservedCapacity(MEM);
            memLimitMB += vm.getLimitCapacity(MEM);
         }
         // Cleared only after every VM has been summed, so later reads reuse these sums until the
         // next deploy or release.
         updateFlag = false;
      }
   }

   void connectToDatastore(final Datastore datastore) {
      connectedDatastores.add(datastore);
   }

   void disconnectWithDatastore(final Datastore datastore) {
      // Any VM virtual disk whose parent datastore equals this one makes the call throw
      // ENTITY_NOT_EMPTY, leaving the connection in place; only when no disk uses it is the
      // datastore removed.
      for (final Iterator<VM> iter = vmList.iterator();
           iter.hasNext();
           /* empty */) {
         final VM vm = iter.next();
         for (final Iterator<VirtualDisk> vdiskIter = vm.getVirtualDisks().iterator();
              vdiskIter.hasNext();
              /* empty */) {
            final VirtualDisk vdisk = vdiskIter.next();
            if (datastore.equals(vdisk.getParentDatastore())) {
               throw new PlacementSimulatorException(ENTITY_NOT_EMPTY);
            }
         }
      }
      connectedDatastores.remove(datastore);
   }

   public Set<Datastore> getConnectedDatastores() {
      return connectedDatastores;
   }

   public long getTotalCapacity(final ResourceType resourceType) {
      // Totals are fixed at construction, but the refresh keeps every getter consistent in
      // triggering a recompute.
      updateStatistics();
      switch (resourceType) {
         case CPU:
            return cpuTotalMHz;
         case MEM:
            return memTotalMB;
         default:
            throw new PlacementSimulatorException(RESOURCE_TYPE_INVALID);
      }
   }

   public long getUtilizedCapacity(final ResourceType resourceType) {
      updateStatistics();
      switch (resourceType) {
         case CPU:
            return cpuUsedMHz;
         case MEM:
            return memUsedMB;
         default:
            throw new PlacementSimulatorException(RESOURCE_TYPE_INVALID);
      }
   }

   public long getReservedCapacity(final ResourceType resourceType) {
      updateStatistics();
      switch (resourceType) {
         case CPU:
            return cpuReservedMHz;
         case MEM:
            return memReservedMB;
         default:
            throw new PlacementSimulatorException(RESOURCE_TYPE_INVALID);
      }
   }

   public long getLimitCapacity(final ResourceType resourceType) {
      updateStatistics();
      switch (resourceType) {
         case CPU:
            return cpuLimitMHz;
         case MEM:
            return memLimitMB;
         default:
            throw new PlacementSimulatorException(RESOURCE_TYPE_INVALID);
      }
   }

   public long getConfiguredCapacity(final ResourceType resourceType) {
      updateStatistics();
      switch (resourceType) {
         case CPU:
            return cpuConfiguredMHz;
         case MEM:
            return memConfiguredMB;
         default:
            throw new PlacementSimulatorException(RESOURCE_TYPE_INVALID);
      }
   }

   public long getAvailableCapacity(final ResourceType resourceType) {
      // Total minus utilized, e.g. 4000 MHz total with 1500 MHz used gives 2500; nothing here
      // stops it from going below zero when VMs use more than the total.
      return getTotalCapacity(resourceType) - getUtilizedCapacity(resourceType);
   }

   void deployVm(final VM vm) {
      // The VM learns its parent before it joins the set; adding a VM already present leaves the
      // set unchanged but still marks the sums stale.
      vm.setParentHost(this);
      vmList.add(vm);
      this.updateFlag = true;
   }

   void releaseVm(final VM vm) {
      // Mirrors deployVm: the VM's parent link is dropped, then it leaves the set and the sums are
      // marked stale.
      vm.removeParentHost();
      vmList.remove(vm);
      this.updateFlag = true;
   }

   void printInfo(final Logger logger,
                  final String prefix,
                  final LogLevel level) {
      // Both summary lines are always written at info level; level only decides whether each VM is
      // printed below them.
      logger.info("=----------------- esxhost {0} has {1} vm -----------------",
            new Object[] {getId(),
            getNumVms()});
      logger.info("{0}==>[esxhost {1}]\t\t[CPU {2}/{3}]\t\t[MEM {4}/{5}]",
            new Object[] {prefix,
            getId(),
            getUtilizedCapacity(CPU),
            getTotalCapacity(CPU),
            getUtilizedCapacity(MEM),
            getTotalCapacity(MEM)});

      if (LogLevel.VM == level) {
         for (final Iterator<VM> iter = vmList.iterator();
              iter.hasNext();
              /* empty */) {
            // Each VM line is prefixed with the caller's prefix plus this host's id, nesting it
            // under the host line.
            iter.next().printInfo(logger, prefix + "==>[esxhost " + getId() + "]", level);
         }
      }
   }
}
