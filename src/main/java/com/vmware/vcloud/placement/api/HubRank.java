package com.vmware.vcloud.placement.api;

import java.util.HashSet;
import java.util.Set;

/**
 * What one fabric reports about one hub for one subject. A new rank has no host information
 * (a host count of -1), no metrics and a NEUTRAL preference.
 */
public class HubRank {

   private final FabricData fabricData;
   private final Set<ResourceRankMetric> rankMetrics = new HashSet<>();
   private int numTotalHosts = -1;
   private HubPreference preference = HubPreference.NEUTRAL;

   public HubRank(FabricData fabricData) {
      this.fabricData = fabricData;
   }

   public FabricData getFabricData() {
      return fabricData;
   }

   public int getNumTotalHosts() {
      return numTotalHosts;
   }

   public void setNumTotalHosts(int numTotalHosts) {
      this.numTotalHosts = numTotalHosts;
   }

   /**
    * The live set; finders add to it.
    */
   public Set<ResourceRankMetric> getRankMetrics() {
      return rankMetrics;
   }

   /**
    * The metric of that name, or null if there is none.
    */
   public ResourceRankMetric getRankMetric(String name) {
      for (ResourceRankMetric metric : rankMetrics) {
         if (name.equals(metric.getName())) {
            return metric;
         }
      }
      return null;
   }

   public HubPreference getPreference() {
      return preference;
   }

   public void setPreference(HubPreference preference) {
      this.preference = preference;
   }

   /**
    * No finder estimates a deployment time, so it is 0.
    */
   public long getDeploymentTime() {
      return 0L;
   }
}
