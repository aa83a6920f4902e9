package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This class represents a VM in the simulator
 * It is parented by Host and on the other side, it could
 * contain several VirtualDisks
 */

public class VM {
   /**
    * Fixed per instance and embedded in getUri, so a VM's URI never changes.
    */
   private final UUID vmId = UUID.randomUUID();
   private long cpuLimitMHz;
   private long memLimitMB;
   private long cpuReservedMHz;
   private long memReservedMB;
   private long cpuConfiguredMHz;
   private long memConfiguredMB;
   private long storageConfiguredMB;
   private long cpuUtilizedMHz;
   private long memUtilizedMB;
   private long storageUtilizedMB;
   private int cpuShares;
   private int memShares;
   private final HashSet<VirtualDisk> vdisks = new HashSet<VirtualDisk>();
   private Host parentHost;
   private VmRuleGroup vmRuleGroup;
   /**
    * Set by every disk add or remove; the storage totals stay stale until updateStatistics clears
    * it.
    */
   private boolean updateFlag;
   
   /**
    * determine whether this VM is currently deployed to a Host
    */
   boolean isDeployed() {
      // All capacity and share setters below depend on this: they are ignored or rejected once a
      // host is set.
      return parentHost != null;
   }
   
   /**
    * setParentHost
    * @param host
    */
   void setParentHost(Host host){
      parentHost = host;
   }

   /**
    * removeParentHost
    */
   void removeParentHost(){
      setParentHost(null);
   }
   /**
    * getParentHost
    * @return Host host
    */
   public Host getParentHost(){
      return parentHost;
   }

   /**
    * setVmRuleGroup
    * @param vmRuleGroup
    */
   public void setVmRuleGroup(VmRuleGroup vmRuleGroup){
      this.vmRuleGroup = vmRuleGroup;
   }

   /**
    * getVmRuleGroup
    * @return VmRuleGroup vmRuleGroup
    */
   public VmRuleGroup getVmRuleGroup(){
      return this.vmRuleGroup;
   }

   /**
    * Set capacity limits on this VM; ignored once the VM is deployed.
    * 
    * @param cpuRequirementMHz
    * @param memRequirementMB
    */
   public void setLimitCapacity(long cpuRequirementMHz, long memRequirementMB) {
      // When deployed this is a silent no-op, whereas setShares throws. The limit also seeds the
      // utilized values, so the VM counts as using its full limit.
      if (!isDeployed()) {
         cpuLimitMHz = cpuRequirementMHz;
         memLimitMB = memRequirementMB;
         cpuUtilizedMHz = cpuRequirementMHz;
         memUtilizedMB = memRequirementMB;
      }
   }

   public void setReservedCapacity(long cpuRequirementMHz, long memRequirementMB) {
      if (!isDeployed()) {
         cpuReservedMHz = cpuRequirementMHz;
         memReservedMB = memRequirementMB;
      }
   }

   public void setConfiguredCapacity(long cpuRequirementMHz, long memRequirementMB) {
      if (!isDeployed()) {
         cpuConfiguredMHz = cpuRequirementMHz;
         memConfiguredMB = memRequirementMB;
      }
   }
   
   /**
    * updateStatistics recomputes the storage totals from the virtual disks
    * when they have changed
    */
   public void updateStatistics(){
      // Recomputes only after the disk set changed. Example: disks of 100/40 and 200/200
      // configured/used MB give 300 and 240.
      if (updateFlag) {
         storageConfiguredMB = 0;
         storageUtilizedMB = 0;
         for (VirtualDisk iter : vdisks){
            storageConfiguredMB += iter.getConfiguredCapacity();
            storageUtilizedMB += iter.getUtilizedCapacity();
         }
         updateFlag = false;
      }
   }

   /**
    * add a virtual disk on this VM
    */
   public void addVirtualDisk(VirtualDisk vdisk) {
      if (vdisk == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }
      // The disk set is frozen once the VM sits on a host.
      if (isDeployed())
      {
         throw new PlacementSimulatorException(ErrorCode.VM_ALREADY_DEPLOYED);
      }
      // A disk may belong to only one VM at a time.
      if (vdisk.getParentVm() != null) {
         throw new PlacementSimulatorException(ErrorCode.VDISK_ALREADY_ATTACHED);
      }

      //vm->vdisk
      vdisk.setParentVm(this);
      vdisks.add(vdisk);
      updateFlag = true;
   }



   /**
    * remove a virtual disk from the VM
    */
   public void removeVirtualDisk(VirtualDisk vdisk){
      if (vdisk == null) {
         throw new PlacementSimulatorException(ErrorCode.INPUT_INVALID);
      }
      if (isDeployed()) {
         throw new PlacementSimulatorException(ErrorCode.VM_ALREADY_DEPLOYED);
      }
      // VirtualDisk has no equals override here, so this matches only the same object.
      if (!vdisks.contains(vdisk)) {
         throw new PlacementSimulatorException(ErrorCode.VDISK_NOT_FOUND);
      }

      //vm->vdisk
      vdisk.removeParentVm();
      vdisks.remove(vdisk);
      updateFlag = true;
   }

   public Set<VirtualDisk> getVirtualDisks(){
      return vdisks;
   }

   /**
    * set Shares to CPU, MEM resources
    * @param cpuS
    * @param memS
    */
   public void setShares(int cpuS, int memS){
      if (isDeployed())
      {
         throw new PlacementSimulatorException(ErrorCode.VM_ALREADY_DEPLOYED);
      }
      this.cpuShares = cpuS;
      this.memShares = memS;
   }

   /**
    * get Shares of resourceType
    * @param resourceType (CPU/MEM)
    * @return long
    */
   public long getShares(ResourceType resourceType){
      // Only CPU and MEM carry shares; STORAGE is rejected as invalid.
      switch (resourceType) {
      case CPU:
         return cpuShares;
      case MEM:
         return memShares;
      default:
         throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
      }
   }
   public UUID getId() {
      return vmId;
   }
   
   public URI getUri(){
      return URI.create("moref://" + getId().toString() + "/VirtualMachine#" + Cluster.vcId);
   }

   /**
    * getLimitCapacity
    * @param resourceType
    * @return long
    */
   public long getLimitCapacity(ResourceType resourceType) {
      switch (resourceType) {
      case CPU:
         return cpuLimitMHz;
      case MEM:
         return memLimitMB;
      default:
         throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
      }
   }

   /**
    * getReservedCapacity
    * @param resourceType
    * @return long
    */
   public long getReservedCapacity(ResourceType resourceType) {
      switch (resourceType) {
      case CPU:
         return cpuReservedMHz;
      case MEM:
         return memReservedMB;
      default:
         throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
      }
   }

   /**
    * getConfiguredCapacity
    * @param resourceType
    * @return long
    */
   public long getConfiguredCapacity(ResourceType resourceType) {
      switch (resourceType) {
      case CPU:
         return cpuConfiguredMHz;
      case MEM:
         return memConfiguredMB;
      // Only STORAGE is derived from the disks, so only it forces a recount.
      case STORAGE:
         updateStatistics();
         return storageConfiguredMB;
      default:
         throw new PlacementSimulatorException(ErrorCode.RESOURCE_TYPE_INVALID);
      }
   }

   /**
    * getUtilizedCapacity
    * @param resourceType
    * @return long, -1 for an unknown resource type
    */
   public long getUtilizedCapacity(ResourceType resourceType){
      updateStatistics();
      switch (resourceType) {
      case CPU:
         return cpuUtilizedMHz;
      case MEM:
         return memUtilizedMB;
      case STORAGE:
         updateStatistics();
         return storageUtilizedMB;
      default:
         // Unlike the other getters this returns -1 instead of throwing, so callers must check for
         // it.
         return -1;
      }
   }

   /**
    * printInfo logs the information of this object
    * @param logger
    * @param prefix
    * @param level
    */
   public void printInfo(Logger logger, String prefix, LogLevel level){
      // Logs the limits, not the configured or reserved values.
      if (level == LogLevel.VM){
         logger.info("{0}==>[vmachine {1}]\t\t[CPU {2}]\t\t[MEM {3}]",prefix, this.getId(), 
               this.getLimitCapacity(ResourceType.CPU),
               this.getLimitCapacity(ResourceType.MEM));
      }
   }
}
