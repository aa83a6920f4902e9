package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.requirements.CapacityRequirement;
import com.vmware.vcloud.placement.requirements.Requirement;

/**
 *         <p>
 *         A data holder class for a placement subject considering ranking requirements for {@link MaxMinHubRanker}.
 */
public class SubjectRankingData {

   /**
    * Size used for a non-mandatory storage requirement, so such disks still count for a small,
    * nonzero amount.
    */
   private static final long DEFAULT_SIZE_FOR_THIN_PROV_DISKS = 10;
   /**
    * Floor applied in create. Reservations and storage that are missing, zero or negative become
    * 1.
    */
   private static final long DEFAULT_RESOURCE_REQ = 1;
   private final long memoryReservationMB;
   private final long cpuReservationMHz;
   private final long memoryConfigMB;
   private final long cpuConfigMHz;
   private final long storageMB;
   private static final Logger logger = LoggerHelper.getLogger(SubjectRankingData.class.getName());

   /**
    * The arguments are unboxed, so a null throws NullPointerException. create never passes null.
    */
   public SubjectRankingData(
      Long memoryReservationMB,
      Long cpuReservationMHz,
      Long memoryConfigMB,
      Long cpuConfigMHz,
      Long storageMB) {
      this.memoryReservationMB = memoryReservationMB;
      this.cpuReservationMHz = cpuReservationMHz;
      this.memoryConfigMB = memoryConfigMB;
      this.cpuConfigMHz = cpuConfigMHz;
      this.storageMB = storageMB;
      // Validation reads the fields, so it must run after they are assigned. Any negative value
      // throws IllegalArgumentException.
      if (!isValid()) {
         throw new IllegalArgumentException("Subject ranking data is invalid:" + this.toString());
      }
   }

   public long getMemoryReservationMB() {
      return memoryReservationMB;
   }

   public long getCpuReservationMHz() {
      return cpuReservationMHz;
   }

   public long getStorageMB() {
      return storageMB;
   }

   public long getMemoryConfigMB() {
      return memoryConfigMB;
   }

   public long getCpuConfigMHz() {
      return cpuConfigMHz;
   }

   /**
    * Creates the instance from a subject.
    * 
    * @param subject not null
    * @return The instance
    */
   public static SubjectRankingData create(PlacementSubject subject) {
      Long memRsvMB = null;
      Long cpuRsvMHz = null;
      Long storageMB = null;
      Long memCfgMB = null;
      Long cpuCfgMHz = null;
      Long numCpu = null;

      // If a type appears more than once, the last requirement wins. StorageMB and StorageTier
      // share one slot, so whichever comes later sets the storage size. Each value must be a
      // Long, and a value of another type throws ClassCastException.
      for (Requirement<?> requirement : subject.getRequirements()) {
         if (requirement instanceof CapacityRequirement) {
            CapacityRequirement capReq = (CapacityRequirement) requirement;
            switch (capReq.getType()) {
            case MemoryMBMin:
               memRsvMB = capReq.getValue();
               break;
            case CpuMHzMin:
               cpuRsvMHz = capReq.getValue();
               break;
            case MemoryMBConfig:
               memCfgMB = capReq.getValue();
               break;
            case CpuMHzConfig:
               cpuCfgMHz = capReq.getValue();
               break;
            case StorageMB:
            case StorageTier:
               if (capReq.isMandatory()) {
                  storageMB = capReq.getValue();
               } else {
                  // Non-mandatory storage gets a small fixed default size
                  storageMB = DEFAULT_SIZE_FOR_THIN_PROV_DISKS;
               }
               break;
            case NumCpu:
               numCpu = capReq.getValue();
               // fall through: the CPU count is not used for ranking
            default:
               logger.trace("Requirement of type {0} with value {1} is not considered for ranking.", capReq.getType(),
                  capReq.getValue());
               break;
            }
         }
      }
      // The test uses <=, so a value of exactly 1 is also rewritten to the same 1 and logged.
      if (memRsvMB == null || memRsvMB <= DEFAULT_RESOURCE_REQ) {
         logger.warn("Subject memRsvMB = {0}, setting it to " + DEFAULT_RESOURCE_REQ, memRsvMB);
         memRsvMB = DEFAULT_RESOURCE_REQ;
      }
      if (cpuRsvMHz == null || cpuRsvMHz <= DEFAULT_RESOURCE_REQ) {
         logger.warn("Subject cpuRsvMHz = {0}, setting it to " + DEFAULT_RESOURCE_REQ, cpuRsvMHz);
         cpuRsvMHz = DEFAULT_RESOURCE_REQ;
      }
      if (storageMB == null || storageMB <= DEFAULT_RESOURCE_REQ) {
         logger.warn("Subject storageMB = {0}, setting it to " + DEFAULT_RESOURCE_REQ, storageMB);
         storageMB = DEFAULT_RESOURCE_REQ;
      }
      // This runs after the floors, so a missing config copies the floored reservation. For
      // example, a subject with no memory minimum gets reservation 1 and config 1. Config values
      // get no floor, so a negative one makes the constructor throw.
      if (memCfgMB == null) {
         memCfgMB = memRsvMB;
         logger.warn("Subject memory config requirement missing, use reservation {0}", memRsvMB);
      }
      if (cpuCfgMHz == null) {
         cpuCfgMHz = cpuRsvMHz;
         logger.info("Subject CPU config requirement missing, use reservation {0}", cpuRsvMHz);
      }

      return new SubjectRankingData(memRsvMB, cpuRsvMHz, memCfgMB, cpuCfgMHz, storageMB);
   }

   /**
    * @return False if any of its values are negative
    */
   public boolean isValid() {
      return storageMB >= 0 && memoryReservationMB >= 0 && memoryConfigMB >= 0 && cpuReservationMHz >= 0
         && cpuConfigMHz >= 0;
   }

   /**
    * Equality in this entity is defined by all fields except {@link #memoryReservationMB} and
    * {@link #cpuReservationMHz}
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Uses only the three fields that equals compares, so equal objects always have equal
      // hashes. Each long is folded to an int by XOR of its high and low halves.
      final int prime = 31;
      int result = 1;
      result = prime * result + (int) (cpuConfigMHz ^ (cpuConfigMHz >>> 32));
      result = prime * result + (int) (memoryConfigMB ^ (memoryConfigMB >>> 32));
      result = prime * result + (int) (storageMB ^ (storageMB >>> 32));
      return result;
   }

   /**
    * Equality in this entity is defined by all fields except {@link #memoryReservationMB} and
    * {@link #cpuReservationMHz}
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      // Two subjects that differ only in reservations compare equal, for example 512 MB versus
      // 1024 MB of reserved memory.
      SubjectRankingData other = (SubjectRankingData) obj;
      if (cpuConfigMHz != other.cpuConfigMHz) {
         return false;
      }
      if (memoryConfigMB != other.memoryConfigMB) {
         return false;
      }
      if (storageMB != other.storageMB) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "SubjectRankingData [memoryReservationMB=" + memoryReservationMB + ", cpuReservationMHz="
         + cpuReservationMHz + ", memoryConfigMB=" + memoryConfigMB + ", cpuConfigMHz=" + cpuConfigMHz + ", storageMB="
         + storageMB + "]";
   }
}
