package com.vmware.vcloud.placement.impl.ranker;

import java.net.URI;

/**
 * The data model of hub ranking data
 */
public class HubRankingData {

   /**
    * The hub id
    */
   private final URI hubId;

   /**
    * Amount of memory (in MB) that is unused by hub and can be used to deploy
    * new VMs
    */
   private final Long memoryUnreservedCapacityMB;

   /**
    * The maximum amount of memory (in MB) that could be used at present if
    * each VM consumed the maximum permissible resource
    */
   private final Long memoryMaxBurstMB;

   /**
    * Memory (in MB) reserved for VMs that are not deployed yet
    */
   private final Long memoryUndeployedReservationMB;

   /**
    * Amount of cpu (in MHz) that is unused by hub and can be used to deploy
    * new VMs
    */
   private final Long cpuUnreservedCapacityMHz;

   /**
    * The maximum amount of cpu (in MHz) that could be used at present if each
    * VM consumed the maximum permissible resource
    */
   private final Long cpuMaxBurstMHz;

   /**
    * Cpu (in MHz) reserved for VMs that are not deployed yet
    */
   private final Long cpuUndeployedReservationMHz;

   /**
    * Amount of remaining storage (in MB) that can be used for deploying new
    * VMs by the placement engine
    */
   private final Long storageFreeCapacityMB;

   /**
    * Maximum total storage capacity (in MB) in the hub
    */
   private final Long storageTotalCapacityMB;

   /**
    * Amount of CPU (in MHz) in the hub
    */
   private final Long cpuTotalCapacityMHz;

   /**
    * Amount of memory (in MB) in the hub
    */
   private final Long memoryTotalCapacityMB;

   /**
    * The GREEN/YELLOW/RED status of the resource pool in the hub
    */
   private final String resourcePoolConfigStatus;

   /**
    * Indicate true if hub is preferred
    */
   private final boolean preferred;

   /**
    * Indicate true if hub should be avoided
    */
   private boolean avoided;

   /**
    * Create a <code>HubRankingData</code> instance
    *
    * @param hubId the hub id
    * @param memoryUnreservedCapacityMB amount of memory (in MB) that is unused by hub and can
    *           be used to deploy new VMs
    * @param memoryTotalCapacityMB the total memory in the Hub.
    * @param memoryMaxBurstMB the maximum amount of memory (in MB) that could be used at present
    *           if each VM consumed the maximum permissible resource
    * @param memoryUndeployedReservationMB the memory needed to deploy the VMs that are not
    *          deployed yet in the Hub.
    * @param cpuUnreservedCapacityMHz the cpu (in MHz) that is unused by hub and can be used to deploy
    *           new VMs
    * @param cpuTotalCapacityMHz the total cpu in the Hub.
    * @param cpuMaxBurstMHz the maximum amount of cpu (in MHz) that could be used at present
    *           if each VM consumed the maximum permissible resource
    * @param cpuUndeployedReservationMHz the cpu needed to deploy the VMs that are not
    *          deployed yet in the Hub.
    * @param storageFreeCapacityMB the amount of remaining storage (in MB) that can be used for deploying
    *          new VMs by the placement engine
    * @param storageTotalCapacityMB the maximum total storage (in MB) that can be used by VMs for the Hub
    * @param rpConfigStatus the GREEN/YELLOW/RED status of the resource pool in the hub
    * @param preferred Indicate true if hub is preferred
    * @param avoided Indicate true if hub should be avoided
    */
   public HubRankingData(URI hubId,
                         Long memoryUnreservedCapacityMB,
                         Long memoryTotalCapacityMB,
                         Long memoryMaxBurstMB,
                         Long memoryUndeployedReservationMB,
                         Long cpuUnreservedCapacityMHz,
                         Long cpuTotalCapacityMHz,
                         Long cpuMaxBurstMHz,
                         Long cpuUndeployedReservationMHz,
                         Long storageFreeCapacityMB,
                         Long storageTotalCapacityMB,
                         String rpConfigStatus,
                         boolean preferred,
                         boolean avoided) {
      // Checked only when assertions are enabled; otherwise a null hub id is accepted and stored.
      assert hubId != null;
      this.memoryUnreservedCapacityMB = memoryUnreservedCapacityMB;
      this.memoryTotalCapacityMB = memoryTotalCapacityMB;
      this.memoryMaxBurstMB = memoryMaxBurstMB;
      this.memoryUndeployedReservationMB = memoryUndeployedReservationMB;

      this.cpuUnreservedCapacityMHz = cpuUnreservedCapacityMHz;
      this.cpuMaxBurstMHz = cpuMaxBurstMHz;
      this.cpuTotalCapacityMHz = cpuTotalCapacityMHz;
      this.cpuUndeployedReservationMHz = cpuUndeployedReservationMHz;

      this.storageFreeCapacityMB = storageFreeCapacityMB;
      this.storageTotalCapacityMB = storageTotalCapacityMB;
      // The status must be assigned before checkAndUpdateAvoidance runs, because that method reads
      // it through the getter.
      this.resourcePoolConfigStatus = rpConfigStatus;

      this.preferred = preferred;
      // The caller's avoided value is only ever raised to true below and never cleared, so a true
      // passed in always survives.
      this.avoided = avoided;
      this.hubId = hubId;

      // if rp config status is non-green, avoid the Hub
      checkAndUpdateAvoidance();

      // Validation runs after every field is set, so the exception message built by toString shows
      // all of them. A rejected instance never leaves the constructor.
      if (!isValid()) {
         throw new IllegalArgumentException("Hub ranking data is invalid:"
               + toString());
      }
   }

   /**
    * Get hub id
    */
   public URI getHubId() {
      return hubId;
   }

   /**
    * Check whether burst capacity data is available
    */
   public boolean hasLoadData() {
      // Only the burst values are checked here. getCpuUtilization and getMemoryUtilization also
      // unbox the total capacities, and those may still be null.
      return (cpuMaxBurstMHz != null && memoryMaxBurstMB != null);
   }


   /**
    * Check whether hub has available deployment reservation data
    */

   public boolean hasFutureUnreservedCapacityData() {
      return (memoryUndeployedReservationMB != null && cpuUndeployedReservationMHz != null);
   }

   /**
    * Check whether the hub ranking data is valid
    */
   public boolean isValid() {
      // Only these three values are mandatory. Every other numeric field and the status may be
      // null in a valid instance.
      return memoryUnreservedCapacityMB != null
            && cpuUnreservedCapacityMHz != null
            && storageFreeCapacityMB != null;
   }

   /**
    * Get the resource pool configuration status for the hub
    * @return resource pool status. Null if no status available
    */
   public String getResourcePoolConfigStatus() {
      return resourcePoolConfigStatus;
   }

   /**
    * Get at the moment capacity
    */
   public Long getMemoryUnreservedCapacityMB() {
      return memoryUnreservedCapacityMB;
   }

   /**
    * Get memory use
    */
   public Long getMemoryBurstMB() {
      return memoryMaxBurstMB;
   }

   /**
    * Get memory that is undeployed at present
    */
   public Long getMemoryUndeployedReservationMB() {
      return memoryUndeployedReservationMB;
   }

   /**
    * Get cpu at the moment capacity
    */
   public Long getCpuUnreservedCapacityMHz() {
      return cpuUnreservedCapacityMHz;
   }

   /**
    * Get cpu use
    */
   public Long getCpuBurstMHz() {
      return cpuMaxBurstMHz;
   }

   /**
    * Get amount cpu that is undeployed at present
    */
   public Long getCpuUndeployedReservationMHz() {
      return cpuUndeployedReservationMHz;
   }

   /**
    * Get storage capacity
    */
   public Long getStorageFreeCapacityMB() {
      return storageFreeCapacityMB;
   }

   /**
    * Get max total storage capacity
    */
   public Long getStorageTotalCapacityMB() {
      return storageTotalCapacityMB;
   }

   /**
    * Get total memory capacity
    */
   public Long getMemoryTotalCapacityMB() {
      return memoryTotalCapacityMB;
   }

   /**
    * Get total cpu capacity
    */
   public Long getCpuTotalCapacityMHz() {
      return cpuTotalCapacityMHz;
   }


   /**
    * Returns {@code true} if this Hub is a preferred hub for the subject
    */
   public boolean isPreferred() {
      return preferred;
   }

   /**
    * Returns {@code true} if this Hub should be avoided from select for the subject
    */
   public boolean shouldAvoid() {
      return avoided;
   }

   /**
    * Checks and updates avoidance. If this hub has an non-green rp config state, then it is 'avoided'
    */
   public void checkAndUpdateAvoidance() {
      String rpStatus = getResourcePoolConfigStatus();
      // A null status (none available) leaves avoided as it was.
      // This is an exact, case-sensitive match, so any other value, including "green" or "YELLOW",
      // marks the hub avoided. Nothing here resets avoided to false, so repeated calls can only
      // raise it.
      if (rpStatus != null && !rpStatus.equals("GREEN")) {
         avoided = true;
      }
   }

   /**
    * resourcePoolConfigStatus is left out of hashCode and equals and counts only through avoided.
    * avoided is the one non-final field, so raising it after the instance is in a hash-based
    * collection changes its hash code.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((cpuMaxBurstMHz == null) ? 0 : cpuMaxBurstMHz.hashCode());
      result = prime * result + ((cpuTotalCapacityMHz == null) ? 0 : cpuTotalCapacityMHz.hashCode());
      result = prime * result + ((cpuUndeployedReservationMHz == null) ? 0 : cpuUndeployedReservationMHz.hashCode());
      result = prime * result + ((cpuUnreservedCapacityMHz == null) ? 0 : cpuUnreservedCapacityMHz.hashCode());
      result = prime * result + ((hubId == null) ? 0 : hubId.hashCode());
      result = prime * result + ((memoryMaxBurstMB == null) ? 0 : memoryMaxBurstMB.hashCode());
      result = prime * result + ((memoryTotalCapacityMB == null) ? 0 : memoryTotalCapacityMB.hashCode());
      result = prime * result + ((memoryUndeployedReservationMB == null) ? 0 : memoryUndeployedReservationMB.hashCode());
      result = prime * result + ((memoryUnreservedCapacityMB == null) ? 0 : memoryUnreservedCapacityMB.hashCode());
      // 1231 and 1237 are what Boolean.hashCode gives for true and false. avoided uses its own
      // pair of distinct constants.
      result = prime * result + ((preferred) ? 1231 : 1237);
      result = prime * result + ((avoided) ? 1619 : 1637);
      result = prime * result + ((storageFreeCapacityMB == null) ? 0 : storageFreeCapacityMB.hashCode());
      result = prime * result + ((storageTotalCapacityMB == null) ? 0 : storageTotalCapacityMB.hashCode());
      return result;
   }

   /**
    * Compares exactly the fields used by hashCode, which keeps the two consistent. Because it uses
    * getClass rather than instanceof, a subclass instance never equals a HubRankingData.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      HubRankingData other = (HubRankingData) obj;
      if (cpuMaxBurstMHz == null) {
         if (other.cpuMaxBurstMHz != null)
            return false;
      } else if (!cpuMaxBurstMHz.equals(other.cpuMaxBurstMHz))
         return false;
      if (cpuTotalCapacityMHz == null) {
         if (other.cpuTotalCapacityMHz != null)
            return false;
      } else if (!cpuTotalCapacityMHz.equals(other.cpuTotalCapacityMHz))
         return false;
      if (cpuUndeployedReservationMHz == null) {
         if (other.cpuUndeployedReservationMHz != null)
            return false;
      } else if (!cpuUndeployedReservationMHz.equals(other.cpuUndeployedReservationMHz))
         return false;
      if (cpuUnreservedCapacityMHz == null) {
         if (other.cpuUnreservedCapacityMHz != null)
            return false;
      } else if (!cpuUnreservedCapacityMHz.equals(other.cpuUnreservedCapacityMHz))
         return false;
      if (hubId == null) {
         if (other.hubId != null)
            return false;
      } else if (!hubId.equals(other.hubId))
         return false;
      if (memoryMaxBurstMB == null) {
         if (other.memoryMaxBurstMB != null)
            return false;
      } else if (!memoryMaxBurstMB.equals(other.memoryMaxBurstMB))
         return false;
      if (memoryTotalCapacityMB == null) {
         if (other.memoryTotalCapacityMB != null)
            return false;
      } else if (!memoryTotalCapacityMB.equals(other.memoryTotalCapacityMB))
         return false;
      if (memoryUndeployedReservationMB == null) {
         if (other.memoryUndeployedReservationMB != null)
            return false;
      } else if (!memoryUndeployedReservationMB.equals(other.memoryUndeployedReservationMB))
         return false;
      if (memoryUnreservedCapacityMB == null) {
         if (other.memoryUnreservedCapacityMB != null)
            return false;
      } else if (!memoryUnreservedCapacityMB.equals(other.memoryUnreservedCapacityMB))
         return false;
      if (preferred != other.preferred)
         return false;
      if (avoided != other.avoided)
         return false;
      if (storageFreeCapacityMB == null) {
         if (other.storageFreeCapacityMB != null)
            return false;
      } else if (!storageFreeCapacityMB.equals(other.storageFreeCapacityMB))
         return false;
      if (storageTotalCapacityMB == null) {
         if (other.storageTotalCapacityMB != null)
            return false;
      } else if (!storageTotalCapacityMB.equals(other.storageTotalCapacityMB))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "HubRankingData " + hubId  + "[memoryUnreservedCapacityMB="
            + memoryUnreservedCapacityMB + ", memoryMaxBurstMB="
            + memoryMaxBurstMB + ", memoryTotalCapacityMB=" + memoryTotalCapacityMB
            + ", memoryUndeployedReservationMB=" + memoryUndeployedReservationMB
            + ", cpuUnreservedCapacityMHz=" + cpuUnreservedCapacityMHz
            + ", cpuMaxBurstMHz=" + cpuMaxBurstMHz
            + ", cpuTotalCapacityMHz=" + cpuTotalCapacityMHz
            + ", cpuUndeployedReservationMHz="
            + cpuUndeployedReservationMHz + ", storageFreeCapacityMB="
            + storageFreeCapacityMB + ", storageTotalCapacityMB="
            + storageTotalCapacityMB + ", resourcePoolConfigStatus="
            + resourcePoolConfigStatus + ", preferred=" + preferred
            + ", avoided=" + avoided + "]";
   }

   /**
    * Gets the current cpu utilization. The utilization is expressed as a fraction.
    * @return cpu utilization as a fraction.
    */
   public double getCpuUtilization() {
      // Burst over total: 3000 MHz burst on 12000 MHz total gives 0.25, and the result exceeds 1.0
      // when burst is above total. A null in either value throws NullPointerException on unboxing.
      // A total of 0 gives Infinity or NaN rather than an exception.
      return (double) cpuMaxBurstMHz / cpuTotalCapacityMHz.longValue();
   }

   /**
    * Gets the current memory utilization. The utilization is expressed as a fraction.
    * @return memory utilization as a fraction.
    */
   public double getMemoryUtilization() {
      // Same rules as the cpu fraction: 2048 MB burst on 8192 MB total gives 0.25. Null values
      // throw on unboxing, and a zero total gives Infinity or NaN.
      return (double) (memoryMaxBurstMB) / memoryTotalCapacityMB.longValue();
   }

   /**
    * Gets the current storage space utilization. The storage is expressed as a fraction.
    * @return storage utilization as a fraction.
    */
   public double getStorageSpaceUtilization() {
      // Used share of storage: 1000 MB total with 250 MB free gives (1000 - 250) / 1000 = 0.75.
      // The difference is taken in long before the division. A null total throws
      // NullPointerException, and a total of 0 gives NaN or Infinity.
      return (storageTotalCapacityMB - storageFreeCapacityMB) / (double) storageTotalCapacityMB.longValue();
   }
}
