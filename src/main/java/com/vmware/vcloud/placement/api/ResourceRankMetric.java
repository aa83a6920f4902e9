package com.vmware.vcloud.placement.api;

/**
 * One resource figure of a hub: how much of the total is reserved (used). The name tells the
 * resource: "cpu", "memory" or "storage".
 */
public class ResourceRankMetric {

   private static final String CPU = "cpu";
   private static final String MEMORY = "memory";
   private static final String STORAGE = "storage";

   private final String name;
   private final long reservedCapacity;
   private final long totalCapacity;

   public ResourceRankMetric(String name, long reservedCapacity, long totalCapacity) {
      this.name = name;
      this.reservedCapacity = reservedCapacity;
      this.totalCapacity = totalCapacity;
   }

   public String getName() {
      return name;
   }

   public long getReservedCapacity() {
      return reservedCapacity;
   }

   public long getTotalCapacity() {
      return totalCapacity;
   }

   /**
    * No finder estimates the consumption to come, so it is 0.
    */
   public long getExpectedCapacityConsumption() {
      return 0L;
   }

   /**
    * Reserved over total, for example 7500 of 10000 gives 0.75.
    */
   public double getUtilization() {
      return (double) reservedCapacity / totalCapacity;
   }

   public boolean isCpuMetric() {
      return CPU.equals(name);
   }

   public boolean isMemoryMetric() {
      return MEMORY.equals(name);
   }

   public boolean isStorageMetric() {
      return STORAGE.equals(name);
   }
}
