/*
 * Holds the tuning values for max-min ranking, each kept as a plain field with a public getter.
 * The constructor takes boxed values and replaces any null or out-of-range argument with the
 * matching default. Calling loadFromConfigurationService afterwards overwrites fields with values
 * found under the global configuration keys. Configured values are stored as parsed, without the
 * constructor's range checks, so they take precedence over whatever the constructor chose.
 */
package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.vcloud.common.cell.configuration.ConfigurationScope;
import com.vmware.vcloud.common.cell.configuration.ConfigurationService;

/**
 * A container class for ranking factor tuning parameters.
 */
public final class MaxMinRankingParameters {

   /**
    * These defaults are what the constructor falls back to when an argument is null or outside its
    * allowed range.
    */
   public static final double DEFAULT_PREFERENCE_BENIFIT_RATIO = 1.5d;
   public static final double DEFAULT_CURRENT_SCORE_WEIGHT = 0.5d;
   public static final double DEFAULT_MEMORY_BURST_RATIO = 0.67d;
   public static final double DEFAULT_CPU_BURST_RATIO = 0.67d;
   public static final double DEFAULT_FUTURE_DEPLOY_RATIO = 0.5d;

   public static final double DEFAULT_STORAGE_HEAD_ROOM = 0.2d;  // 20%
   public static final double DEFAULT_CPU_HEAD_ROOM = 0.2d;  // 20%
   public static final double DEFAULT_MEMORY_HEAD_ROOM = 0.2d;  // 20%
   
   public static final long DEFAULT_CPU_REQUIREMENT_ALLOCATION_POOL_MHZ = 250;

   public static final boolean DEFAULT_NORMALIZE_HUB_SCORES = true;

   /**
    * Each key feeds exactly one field in loadFromConfigurationService and is always looked up in
    * the global scope.
    */
   public static final String CFG_KEY_PREFERENCE_BENIFIT_RATIO = "vcloud.placement.ranking.preferenceBenefitRatio";
   public static final String CFG_KEY_CURRENT_SCORE_WEIGHT = "vcloud.placement.ranking.currentScoreWeight";
   public static final String CFG_KEY_MEMORY_BURST_RATIO = "vcloud.placement.ranking.memoryBurstRatio";
   public static final String CFG_KEY_CPU_BURST_RATIO = "vcloud.placement.ranking.cpuBurstRatio";
   public static final String CFG_KEY_FUTURE_DEPLOY_RATIO = "vcloud.placement.ranking.futureDeployRatio";

   public static final String CFG_KEY_STORAGE_HEAD_ROOM = "vcloud.placement.ranking.storageHeadRoom";
   public static final String CFG_KEY_CPU_HEAD_ROOM = "vcloud.placement.ranking.cpuHeadRoom";
   public static final String CFG_KEY_MEMORY_HEAD_ROOM = "vcloud.placement.ranking.memoryHeadRoom";

   public static final String CFG_KEY_NORMALIZE_HUB_SCORES = "vcloud.placement.ranking.normalizeHubScores";

   /**
    * These fields are not final because loadFromConfigurationService may replace them after
    * construction.
    */
   private double preferenceBenefitRatio;
   private double currentScoreWeight;
   private double futureDeployRatio;
   private double cpuBurstRatio;
   private double memoryBurstRatio;
   private double storageHeadRoom;
   private double cpuHeadRoom;
   private double memoryHeadRoom;

   /**
    * This field is public, so callers can change it directly; isNormalizeHubScores reads it.
    */
   public boolean normalizeScores;

   @Override
   public String toString() {
      return "ResourcePoolRankingParameters [preferenceBenefitRatio=" + preferenceBenefitRatio + ", currentScoreWeight="
            + currentScoreWeight + ", futureDeployRatio=" + futureDeployRatio + ", cpuBurstRatio=" + cpuBurstRatio
            + ", memoryBurstRatio=" + memoryBurstRatio + ", storageHeadRoom=" + storageHeadRoom + ", cpuHeadRoom="
            + cpuHeadRoom + ", memoryHeadRoom=" + memoryHeadRoom + ", normalizeScores=" + normalizeScores + "]";
   }

   /**
    * A null argument means "use the default". Each value is checked on its own, so one bad
    * argument does not affect the others.
    */
   public MaxMinRankingParameters(Double preferenceBenefitRatio, Double currentScoreWeight, Double futureDeployRatio,
         Double cpuBurstRatio, Double memoryBurstRatio, Double storageHeadRoom, Double cpuHeadRoom,
         Double memoryHeadRoom, Boolean normalizeScores) {

      // This ratio has only a lower bound and must be strictly positive. For example, 0.0 becomes
      // 1.5, while 3.0 is kept.
      if (preferenceBenefitRatio == null || preferenceBenefitRatio <= 0.0d) {
         this.preferenceBenefitRatio = DEFAULT_PREFERENCE_BENIFIT_RATIO;
      } else {
         this.preferenceBenefitRatio = preferenceBenefitRatio;
      }
      // The weight and ratios below accept the closed range 0 to 1, so 0.0 and 1.0 are kept. For
      // example, 1.2 becomes the default 0.5.
      if (currentScoreWeight == null || currentScoreWeight < 0.0 || currentScoreWeight > 1.0) {
         this.currentScoreWeight = DEFAULT_CURRENT_SCORE_WEIGHT;
      } else {
         this.currentScoreWeight = currentScoreWeight;
      }
      if (futureDeployRatio == null || futureDeployRatio < 0.0 || futureDeployRatio > 1.0) {
         this.futureDeployRatio = DEFAULT_FUTURE_DEPLOY_RATIO;
      } else {
         this.futureDeployRatio = futureDeployRatio;
      }
      if (cpuBurstRatio == null || cpuBurstRatio < 0.0 || cpuBurstRatio > 1.0) {
         this.cpuBurstRatio = DEFAULT_CPU_BURST_RATIO;
      } else {
         this.cpuBurstRatio = cpuBurstRatio;
      }
      if (memoryBurstRatio == null || memoryBurstRatio < 0.0 || memoryBurstRatio > 1.0) {
         this.memoryBurstRatio = DEFAULT_MEMORY_BURST_RATIO;
      } else {
         this.memoryBurstRatio = memoryBurstRatio;
      }

      // Head rooms use the same inclusive 0 to 1 range. For example, -0.1 falls back to 0.2.
      if (storageHeadRoom == null || storageHeadRoom < 0.0 || storageHeadRoom > 1.0) {
         this.storageHeadRoom = DEFAULT_STORAGE_HEAD_ROOM;
      } else {
         this.storageHeadRoom = storageHeadRoom;
      }
      if (cpuHeadRoom == null || cpuHeadRoom < 0.0 || cpuHeadRoom > 1.0) {
         this.cpuHeadRoom = DEFAULT_CPU_HEAD_ROOM;
      } else {
         this.cpuHeadRoom = cpuHeadRoom;
      }
      if (memoryHeadRoom == null || memoryHeadRoom < 0.0 || memoryHeadRoom > 1.0) {
         this.memoryHeadRoom = DEFAULT_MEMORY_HEAD_ROOM;
      } else {
         this.memoryHeadRoom = memoryHeadRoom;
      }

      // The Boolean is unboxed only when it is non-null, so a null argument yields the default
      // instead of a NullPointerException.
      this.normalizeScores = (normalizeScores == null) ? DEFAULT_NORMALIZE_HUB_SCORES : normalizeScores;
   }

   public double getPreferenceBenefitRatio() {
      return preferenceBenefitRatio;
   }

   public double getCurrentScoreWeight() {
      return currentScoreWeight;
   }

   public double getFutureDeployRatio() {
      return futureDeployRatio;
   }

   public double getCpuBurstRatio() {
      return cpuBurstRatio;
   }

   public double getMemoryBurstRatio() {
      return memoryBurstRatio;
   }

   public double getStorageHeadRoom() {
      return storageHeadRoom;
   }

   public double getCpuHeadRoom() {
      return cpuHeadRoom;
   }

   public double getMemoryHeadRoom() {
      return memoryHeadRoom;
   }
   
   public boolean isNormalizeHubScores() {
      return normalizeScores;
   }

   /**
    * Loads configuration represented by this class.
    * 
    * @param config
    *           ConfigurationService
    */
   public void loadFromConfigurationService(ConfigurationService config) {
      // One variable is reused for every lookup, and the assignment inside each condition both
      // fetches the value and tests it.
      Object param = null;
      // A missing property returns null and leaves the field unchanged. A present value is turned
      // into text and parsed. Non-numeric text throws NumberFormatException, which leaves the keys
      // read earlier applied and the later keys unread.
      if ((param = config.getProperty(CFG_KEY_PREFERENCE_BENIFIT_RATIO, ConfigurationScope.GLOBAL)) != null) {
         // No range check is applied here. For example, a configured "2.0" for currentScoreWeight
         // is stored even though the constructor would have rejected it.
         preferenceBenefitRatio = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_CURRENT_SCORE_WEIGHT, ConfigurationScope.GLOBAL)) != null) {
         currentScoreWeight = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_MEMORY_BURST_RATIO, ConfigurationScope.GLOBAL)) != null) {
         memoryBurstRatio = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_CPU_BURST_RATIO, ConfigurationScope.GLOBAL)) != null) {
         cpuBurstRatio = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_FUTURE_DEPLOY_RATIO, ConfigurationScope.GLOBAL)) != null) {
         futureDeployRatio = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_STORAGE_HEAD_ROOM, ConfigurationScope.GLOBAL)) != null) {
         storageHeadRoom = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_CPU_HEAD_ROOM, ConfigurationScope.GLOBAL)) != null) {
         cpuHeadRoom = Double.parseDouble(param.toString());
      }
      if ((param = config.getProperty(CFG_KEY_MEMORY_HEAD_ROOM, ConfigurationScope.GLOBAL)) != null) {
         memoryHeadRoom = Double.parseDouble(param.toString());
      }
      // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text, such
      // as "yes" or "1", sets the flag to false.
      if ((param = config.getProperty(CFG_KEY_NORMALIZE_HUB_SCORES, ConfigurationScope.GLOBAL)) != null) {
         normalizeScores = Boolean.parseBoolean(param.toString());
      }
   }

}
