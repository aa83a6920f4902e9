package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.logging.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Ranks hubs by comparing their scores dimension by dimension, most constrained resource first.
 * 
 * See MaxMinHubScore for details of hubScore.
 */
public class MaxMinRankingAlgorithm {
   /**
    * Keyed by hub id. HashMap iteration order is unspecified, so the order in which hubs are
    * scored carries no meaning.
    */
   private final Map<URI, HubRankingData> allHubData;
   private final SubjectRankingData subjectData;
   private final Logger logger;
   private final MaxMinRankingParameters params;

   /**
    * Constructor
    * 
    * hubData, subjectData and params are assumed to be non-null.
    * 
    * @param hubData
    *           - the candidate hubs
    * @param subjectData
    *           - the resources requested for the subject
    * @param params
    *           - adjustments to the formula
    * @param logger
    *           - logger for the calculation details
    */
   public MaxMinRankingAlgorithm(Collection<HubRankingData> hubData, SubjectRankingData subjectData,
         MaxMinRankingParameters params, Logger logger) {
      assert hubData != null;
      assert subjectData != null;
      assert params != null;

      this.allHubData = new HashMap<URI, HubRankingData>();
      for (HubRankingData hub : hubData) {
         // If two hubs share an id, the later one replaces the earlier.
         this.allHubData.put(hub.getHubId(), hub);
      }

      this.subjectData = subjectData;

      this.logger = logger;

      this.params = params;
   }

   // dimensionScore[i] = dimensionCapacities[i] / dimensionRequirements[i]
   private List<Pair<Double, String>> computeAccommodation(String hubId, String scoreLabel,
         long[] dimensionCapacities, long[] dimensionRequirements, String[] dimensionLabels, boolean allowNegative) {
      assert dimensionCapacities != null && dimensionRequirements != null && dimensionLabels != null;
      assert dimensionCapacities.length > 0 && (dimensionCapacities.length == dimensionRequirements.length)
            && (dimensionCapacities.length == dimensionLabels.length);

      List<Pair<Double, String>> scoresWithDimensionLabel = new ArrayList<Pair<Double, String>>(
            dimensionCapacities.length);
      for (int i = 0; i < dimensionCapacities.length; i++) {
         // Example: a capacity of 4000 MHz against a requirement of 1000 MHz scores 4.0. A
         // capacity of 0 scores 0 whatever the requirement. A zero requirement with non-zero
         // capacity gives positive or negative infinity, since the division is done in double.
         double currentDimensionScore = (dimensionCapacities[i] == 0) ? 0.0 : (((double) dimensionCapacities[i]) / dimensionRequirements[i]);

         // Every call in this class passes true, so negative capacities yield negative scores.
         if (!allowNegative) {
            // Avoid any negative result to make the signal cleaner.
            currentDimensionScore = Math.max(0.0, currentDimensionScore);
         }

         scoresWithDimensionLabel.add(new Pair<Double, String>(currentDimensionScore, dimensionLabels[i]));
      }

      // The sort is ascending, so index 0 holds the most constrained resource. Position k is this
      // hub's k-th tightest resource, not a fixed resource, and two hubs can have different
      // resources at the same position. Collections.sort is stable, so tied scores keep the CPU,
      // memory, storage order.
      Collections.sort(scoresWithDimensionLabel, new Comparator<Pair<Double, String>>() {
         @Override
         public int compare(Pair<Double, String> v1, Pair<Double, String> v2) {
            return v1.getFirst().compareTo(v2.getFirst());
         }
      });

      logger.debug("HubId = *{0}, {1}, Cap = {2}, Req = {3}, Score = {4}", new Object[] { hubId,
            Arrays.toString(dimensionLabels), Arrays.toString(dimensionCapacities), Arrays.toString(dimensionRequirements),
            scoresWithDimensionLabel });

      return scoresWithDimensionLabel;
   }

   private MaxMinHubScore computeHubScore(final HubRankingData hubData, boolean useLoad, boolean useFutureUnreservedCapacity) {
      List<Pair<Double, String>> loadScore = null;
      List<Pair<Double, String>> reservationScore = null;
      List<Pair<Double, String>> futureReservationScore = null;

      // Compute the three dimensions in sequence
      long[] caps = new long[3];
      // caps is reused by each block below, and computeAccommodation reads it only during the
      // call. Each block must finish its call before the next one overwrites caps. reqs is the
      // same for all three.
      long[] reqs = new long[3];

      // Both use subject's config resource
      reqs[0] = subjectData.getCpuConfigMHz();
      reqs[1] = subjectData.getMemoryConfigMB();
      reqs[2] = subjectData.getStorageMB();

      if (useLoad) {
         // Burst usage, scaled by its ratio, is subtracted from unreserved capacity, and the
         // result can be negative. Example: 10000 MHz unreserved, 2000 MHz burst and ratio 0.5
         // give 9000.
         final String[] labels = { "CpuUnused", "MemUnused", "StorageFree" };

         // Added two skew factors
         caps[0] = Math.round(hubData.getCpuUnreservedCapacityMHz().longValue() - hubData.getCpuBurstMHz().longValue()
               * params.getCpuBurstRatio());
         caps[1] = Math.round(hubData.getMemoryUnreservedCapacityMB().longValue() - hubData.getMemoryBurstMB().longValue()
               * params.getMemoryBurstRatio());
         caps[2] = hubData.getStorageFreeCapacityMB();

         loadScore = computeAccommodation(hubData.getHubId().toString(), "loadScore", caps, reqs, labels, true);
      }

      if (useFutureUnreservedCapacity) {
         final String[] labels = { "CpuFutureUC", "MemFutureUC", "StorageFree" };

         // Only part of the undeployed reservation is charged: 10000 MHz unreserved, 3000 MHz
         // undeployed and ratio 0.5 give 8500.
         caps[0] = hubData.getCpuUnreservedCapacityMHz()
               - Math.round(hubData.getCpuUndeployedReservationMHz().longValue() * params.getFutureDeployRatio());
         caps[1] = hubData.getMemoryUnreservedCapacityMB()
               - Math.round(hubData.getMemoryUndeployedReservationMB().longValue() * params.getFutureDeployRatio());
         caps[2] = hubData.getStorageFreeCapacityMB();

         futureReservationScore = computeAccommodation(hubData.getHubId().toString(), "futureScore", caps, reqs, labels, true);
      }

      // The reservation score is the fallback for whichever of the two is missing. When both flags
      // are false, it serves as both the current and the future score.
      if (loadScore == null || futureReservationScore == null) {
         // We cannot have different caps and reqs dimensions for loadScore and futureScore computations. So, compute the
         // reservationScore
         final String[] labels = { "CpuUC", "MemUC", "StorageFree" };

         caps[0] = hubData.getCpuUnreservedCapacityMHz();
         caps[1] = hubData.getMemoryUnreservedCapacityMB();
         caps[2] = hubData.getStorageFreeCapacityMB();

         reservationScore = computeAccommodation(hubData.getHubId().toString(), "reservationScore", caps, reqs, labels, true);
      }

      List<Pair<Double, String>> currentScore = (loadScore != null) ? loadScore : reservationScore;
      List<Pair<Double, String>> futureScore = (futureReservationScore != null) ? futureReservationScore
            : reservationScore;

      // Index 0 is the lowest score, since computeAccommodation sorts ascending.
      logger.debug("The most constrained resources for Hub {0} are <{1}, {2}>", new Object[] { hubData.getHubId(),
            currentScore.get(0).getSecond(), futureScore.get(0).getSecond() });

      // Put the list of current and future scores into arrays.
      double[] currentScoreArray = new double[currentScore.size()];
      double[] futureScoreArray = new double[futureScore.size()];

      int i = 0;
      for (Pair<Double, String> score : currentScore) {
         currentScoreArray[i++] = score.getFirst();
      }

      i = 0;
      for (Pair<Double, String> score : futureScore) {
         futureScoreArray[i++] = score.getFirst();
      }

      // The weight must lie in [0, 1], as the MaxMinHubScore constructor asserts.
      return new MaxMinHubScore(hubData.getHubId(), currentScoreArray, futureScoreArray,
            params.getCurrentScoreWeight());
   }

   /**
    * Not all hubs are sending us load data back, so when opting to use the traditional ranking (deltas), I only want to
    * switch to it for ALL the hubs (rather than just those which do not have load information).
    * 
    * @return whether all hubs have load data
    */
   private boolean shouldUseLoad() {
      // All-or-nothing, so every hub's current score is built from the same inputs. An empty hub
      // set returns true.
      for (HubRankingData hubData : allHubData.values()) {
         if (!hubData.hasLoadData()) {
            // Not every hub can publish load data
            logger.warn(
                  "ResourcePoolRankingAlgorithm will use capacity only because Hub {0} does not have load information",
                  new Object[] { hubData.getHubId().toASCIIString() });
            return false;
         }
      }

      return true;
   }

   /**
    * Some hub does not have future unsed capacity. I will do this calculation if and only if all hubs have this data.
    * 
    * @return
    */
   private boolean shouldUseFutureUnreservedCapacity() {
      // Same all-or-nothing rule as shouldUseLoad, applied to future scores.
      for (HubRankingData hubData : allHubData.values()) {
         if (!hubData.hasFutureUnreservedCapacityData()) {
            logger.warn(
                  "ResourcePoolRankingAlgorithm will not use future unreserved capacity because Hub {0} does not have the information",
                  new Object[] { hubData.getHubId().toASCIIString() });
            return false;
         }
      }

      return true;
   }

   /**
    * Checks that free storage, unreserved CPU and unreserved memory each exceed the configured headroom fraction of the
    * hub's total capacity. A dimension with unknown total capacity counts as sufficient.
    */
   private boolean hasSufficientHeadRoom(HubRankingData hubData) {
      // The comparison is strict: a total of 100000 MB with headroom 0.1 needs more than 10000 MB
      // free, and exactly 10000 fails.
      boolean storageOkay = (hubData.getStorageTotalCapacityMB() == null)
            || (hubData.getStorageTotalCapacityMB() * params.getStorageHeadRoom() < hubData.getStorageFreeCapacityMB());
      boolean cpuOkay = (hubData.getCpuTotalCapacityMHz() == null)
            || (hubData.getCpuTotalCapacityMHz() * params.getCpuHeadRoom() < hubData.getCpuUnreservedCapacityMHz());
      boolean memoryOkay = (hubData.getMemoryTotalCapacityMB() == null)
            || (hubData.getMemoryTotalCapacityMB() * params.getMemoryHeadRoom() < hubData.getMemoryUnreservedCapacityMB());

      if (!storageOkay) {
         this.logger.debug("Not enough storage headroom for Hub: {0} total capacity {1} free capacity {2}",
               new Object[] { hubData.getHubId(), hubData.getStorageTotalCapacityMB(), hubData.getStorageFreeCapacityMB() });
      }

      if (!cpuOkay) {
         this.logger.debug("Not enough CPU headroom for Hub: {0} total capacity {1} free capacity {2}",
               new Object[] { hubData.getHubId(), hubData.getCpuTotalCapacityMHz(), hubData.getCpuUnreservedCapacityMHz() });
      }

      if (!memoryOkay) {
         this.logger.debug("Not enough memory headroom for Hub: {0} total capacity {1} free capacity {2}",
               new Object[] { hubData.getHubId(), hubData.getMemoryTotalCapacityMB(), hubData.getMemoryUnreservedCapacityMB() });
      }

      return storageOkay && cpuOkay && memoryOkay;
   }

   /**
    * @return A list of resource pool URIs in the ranking order.
    */
   public List<URI> computeRanking() {
      List<URI> result = new ArrayList<URI>();

      // null pointers have been checked in the c'tor

      logger.debug("ResourcePoolRankingAlgorithm: params = {0}", new Object[] { params });
      logger.debug("ResourcePoolRankingAlgorithm: subject = [{0}]", new Object[] { subjectData });

      // Decided once for all hubs, so every score uses the same inputs and the same number of
      // dimensions.
      boolean useLoad = shouldUseLoad();
      boolean useFutureUC = shouldUseFutureUnreservedCapacity();
      logger.debug("ResourcePoolRankingAlgorithm: useLoad= {0} useFutureUC= {1}", new Object[] { useLoad, useFutureUC });

      List<MaxMinHubScore> rawScores = new ArrayList<MaxMinHubScore>();
      for (HubRankingData hubData : allHubData.values()) {
         MaxMinHubScore score = computeHubScore(hubData, useLoad, useFutureUC);
         rawScores.add(score);
      }

      List<MaxMinHubScore> hubScores = rawScores;
      // normalizeScores needs at least one hub; with an empty hub set it fails at get(0).
      if (params.isNormalizeHubScores()) {
         hubScores = MaxMinHubScore.normalizeScores(rawScores, params.getCurrentScoreWeight());
         logger.debug("ResourcePoolRankingAlgorithm: Using normalized scores: {0}. Computed from raw scores: {1}.",
               new Object[] { hubScores, rawScores });
      }

      // Now we need to order hubs according to their hubScores.
      Collections.shuffle(hubScores);
      // Shuffling first and then sorting stably leaves hubs with equal scores in random relative
      // order. reverseOrder puts the highest score first.
      Collections.sort(hubScores, Collections.reverseOrder());

      List<URI> avoidHubs = new LinkedList<URI>();
      List<URI> hubsWithoutHeadroom = new LinkedList<URI>();
      List<URI> preferredHubs = new LinkedList<URI>();
      // Insertion point for preferred hubs without headroom. Each goes after the previous one, so
      // they stay ahead of the non-preferred hubs and keep score order among themselves.
      int preferredNoHeadRoomIndex = 0;

      // Final order: preferred hubs, regular hubs, hubs without headroom, avoided hubs
      for (MaxMinHubScore score : hubScores) {
         HubRankingData hubRankingData = allHubData.get(score.getHubId());
         boolean hasHeadroom = hasSufficientHeadRoom(hubRankingData);

         // Avoidance is checked first, so an avoided hub lands last even when it is preferred or
         // short of headroom.
         if (hubRankingData.shouldAvoid()) {
            logger.debug("Avoid Hub: URI = {0}, HubScore = {1}", new Object[] { score.getHubId().toString(), score });
            avoidHubs.add(score.getHubId());
         } else if (!hasHeadroom) {
            logger.debug("Hub Without Headroom: URI = {0}, HubScore = {1}, isPreferred = {2}, preferredNoHeadRoomIndex = {3}",
                  new Object[] { score.getHubId().toString(), score, hubRankingData.isPreferred(), preferredNoHeadRoomIndex });
            if (hubRankingData.isPreferred()) {
               // Preferred hubs without headroom go ahead of the other hubs without headroom, in the order of score.
               hubsWithoutHeadroom.add(preferredNoHeadRoomIndex++, score.getHubId());
            } else {
               hubsWithoutHeadroom.add(score.getHubId());
            }
         } else if (hubRankingData.isPreferred()) {
            logger.debug("Prefer Hub: URI = {0}, HubScore = {1}", new Object[] { score.getHubId().toString(), score });
            preferredHubs.add(score.getHubId());
         } else {
            // Regular hubs
            logger.debug("Regular Hub: URI = {0}, HubScore = {1}", new Object[] { score.getHubId().toString(), score });
            result.add(score.getHubId());
         }
      }

      // Preferred hubs go in front of regular hubs. Every list was filled in score order, and each
      // hub appears exactly once.
      result.addAll(0, preferredHubs);
      result.addAll(hubsWithoutHeadroom);
      result.addAll(avoidHubs);

      return result;
   }
}
