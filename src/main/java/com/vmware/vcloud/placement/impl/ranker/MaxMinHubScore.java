package com.vmware.vcloud.placement.impl.ranker;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * After computing HubScore based on one dimension (cpu, mem, disk), we can do normalization to have a better score.
 */
public final class MaxMinHubScore implements Comparable<MaxMinHubScore> {
   /**
    * hubId may be null; hashCode and equals both handle a null id.
    */
   final URI hubId;

   final double[] futureScore;

   final double[] currentScore;

   final double[] weightedScore;

   public URI getHubId() {
      return hubId;
   }

   /**
    * If the given weight is 0, then only the future score will be used.
    * 
    * If the given weight is 1, then only the current score will be used.
    * 
    * If the given weight is between 0 and 1, then the linear combination will be used.
    * 
    * @param id
    * @param currentScore
    * @param futureScore
    * @param currentWeight
    *           - the given weight for the current score (in [0, 1] range.)
    */
   public MaxMinHubScore(URI id, double[] currentScore, double[] futureScore, double currentWeight) {
      // The arrays are stored as given, not copied, so the caller and this object share them.
      // weightedScore is computed once, here, from the weight passed in.
      hubId = id;

      assert currentScore != null;
      assert futureScore != null;
      assert currentScore.length == futureScore.length;
      this.currentScore = currentScore;
      this.futureScore = futureScore;

      assert currentWeight >= 0 && currentWeight <= 1;

      weightedScore = new double[currentScore.length];
      for (int i = 0; i < currentScore.length; i++) {
         // Example: current 2.0, future 4.0 and weight 0.25 give 0.5 + 3.0 = 3.5.
         weightedScore[i] = currentScore[i] * currentWeight + futureScore[i] * (1 - currentWeight);
      }
   }

   /**
    * weightedScore is left out of hashCode and equals; only hubId and the two input arrays count.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(currentScore);
      result = prime * result + Arrays.hashCode(futureScore);
      result = prime * result + ((hubId == null) ? 0 : hubId.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      MaxMinHubScore other = (MaxMinHubScore) obj;
      if (!Arrays.equals(currentScore, other.currentScore))
         return false;
      if (!Arrays.equals(futureScore, other.futureScore))
         return false;
      if (hubId == null) {
         if (other.hubId != null)
            return false;
      } else if (!hubId.equals(other.hubId))
         return false;
      return true;
   }

   /**
    * Lexicographic over weightedScore: position 0 decides unless tied, then position 1, and so on.
    * Both scores need arrays of the same length.
    */
   @Override
   /**
    * The comparison is based on weightedScore.
    */
   public int compareTo(MaxMinHubScore o) {
      assert weightedScore.length == o.weightedScore.length;

      for (int i = 0; i < weightedScore.length; i++) {
         // Double.compareTo places NaN above every other value and -0.0 below 0.0, unlike the <
         // operator.
         int result = new Double(weightedScore[i]).compareTo(new Double(o.weightedScore[i]));
         if (result != 0) {
            return result;
         }
      }

      return 0;
   }

   public void updateScoreByMultiplier(double mult) {
      // A positive multiplier keeps the sign and relative order of the current scores.
      assert mult > 0;
      for (int i = 0; i < currentScore.length; i++) {
         currentScore[i] *= mult;
      }
   }

   /**
    * Rounds to two decimals, half-even, for toString only. Infinity and NaN are returned unchanged
    * because BigDecimal cannot hold them.
    */
   private static double convertOneScoreToLimitPrecision(double d) {
      if (Double.isInfinite(d) || Double.isNaN(d)) {
         return d; // that's OK
      }

      // String.valueOf gives the shortest decimal form, so 2.675 rounds to 2.68. new
      // BigDecimal(2.675) would hold the exact binary value just below it and round to 2.67.
      BigDecimal bd = new BigDecimal(String.valueOf(d));
      bd = bd.setScale(2, BigDecimal.ROUND_HALF_EVEN);

      return bd.doubleValue();
   }

   @Override
   public String toString() {
      // All three arrays are sized from currentScore, which the constructor asserts has the same
      // length as futureScore.
      double[] currentScoreFormatted = new double[currentScore.length];
      double[] futureScoreFormatted = new double[currentScore.length];
      double[] weightedScoreFormatted = new double[currentScore.length];

      for (int i = 0; i < currentScore.length; i++) {
         currentScoreFormatted[i] = convertOneScoreToLimitPrecision(currentScore[i]);
         futureScoreFormatted[i] = convertOneScoreToLimitPrecision(futureScore[i]);
         weightedScoreFormatted[i] = convertOneScoreToLimitPrecision(weightedScore[i]);
      }

      return String.format("HubScore [hubId=%s, future=%s, current=%s, weighted=%s]", hubId,
            Arrays.toString(futureScoreFormatted), Arrays.toString(currentScoreFormatted),
            Arrays.toString(weightedScoreFormatted));
   }

   /**
    * Based on the given list of "raw" (i.e. does not reflect the relative order), we adjust three elements
    * {currentScore, futureScore, and weightedScore} to get the normalized scores {currentScore', futureScore', and
    * weightedScore'} for each hub.
    * 
    * The adjusted score of the current hub will be in the normalized scores list.
    * 
    * @param scoreList
    * @param currentWeight
    *           - the weight for the current score.
    * @return
    */
   public static List<MaxMinHubScore> normalizeScores(List<MaxMinHubScore> scoreList, double currentWeight) {

      // With assertions off, an empty list fails at get(0) with IndexOutOfBoundsException. Every
      // hub must have the same dimension as the first one.
      assert scoreList.size() > 0;
      int dimension = scoreList.get(0).currentScore.length;

      // Let n be the number of hubs, m be the dimension
      // For each dimension k, we compute
      // current_avg[k] = sigma (s[k]) / n
      // current_min[k] = min(s[k])
      // future_avg[k] = sigma (s[k]) / n
      // future_min[k] = min(s[k])

      double[] current_sum = new double[dimension];
      double[] current_min = new double[dimension];
      double[] current_avg = new double[dimension];

      double[] future_sum = new double[dimension];
      double[] future_min = new double[dimension];
      double[] future_avg = new double[dimension];

      for (int k = 0; k < dimension; k++) {
         current_sum[k] = 0;
         // Starting at positive infinity lets the first hub's score become the minimum.
         current_min[k] = Double.POSITIVE_INFINITY;

         future_sum[k] = 0;
         future_min[k] = Double.POSITIVE_INFINITY;
      }

      List<MaxMinHubScore> normalizedScore = new LinkedList<MaxMinHubScore>();

      // Compute current_min and current_sum and future_min and future_sum.
      for (MaxMinHubScore hubScore : scoreList) {
         for (int k = 0; k < dimension; k++) {
            current_min[k] = (Math.min(hubScore.currentScore[k], current_min[k]));
            future_min[k] = (Math.min(hubScore.futureScore[k], future_min[k]));

            current_sum[k] += hubScore.currentScore[k];
            future_sum[k] += hubScore.futureScore[k];
         }
      }

      // Compute current_avg and future_avg based on current_sum and future_sum (and the size)
      for (int k = 0; k < dimension; k++) {
         // The list holds at least one hub here, so this never divides by zero.
         current_avg[k] = current_sum[k] / scoreList.size();
         future_avg[k] = future_sum[k] / scoreList.size();
      }

      // Normalize each score based on current_min, current_avg, future_min and future_avg
      // currentScore'[k] = (currentScore[k] - current_min[k]) / (current_avg[k] - current_min[k]);
      // futureScore'[k] = (futureScore[k] - future_min[k]) / (future_avg[k] - future_min[k]);
      for (MaxMinHubScore hubScore : scoreList) {
         double currentAdjusted[] = new double[dimension];
         double futureAdjusted[] = new double[dimension];

         for (int k = 0; k < dimension; k++) {
            currentAdjusted[k] = normalizeOneScore(hubScore.currentScore[k], current_min[k], current_avg[k]);
            futureAdjusted[k] = normalizeOneScore(hubScore.futureScore[k], future_min[k], future_avg[k]);
         }

         // weightedScore is recomputed from the normalized arrays with the given weight.
         normalizedScore.add(new MaxMinHubScore(hubScore.getHubId(), currentAdjusted, futureAdjusted, currentWeight));
      }

      return normalizedScore;
   }

   /**
    * We have group_min <= score and group_min <= group_avg.
    * 
    * Note that score, group_min, group_average might be negative numbers.
    * 
    * @param score
    * @param group_min
    * @param group_avg
    * @return
    */
   private static double normalizeOneScore(double score, double group_min, double group_avg) {
      assert !Double.isNaN(score);
      assert !Double.isNaN(group_min);
      assert !Double.isNaN(group_avg);

      // The minimum is infinite only when some score is negative infinity or every score is
      // positive infinity. Each hub then gets 1 in this dimension.
      if (Double.isInfinite(group_min)) {
         return 1;
      }

      if (group_min >= 0) {
         // With a non-negative minimum, an average of 0 means every score in the group is 0.
         if (group_avg == 0) {
            // Maybe all scores are 0?
            return 1;
         } else {
            // The group average maps to 1, and a score of 0 maps to 0.
            return score / group_avg;
         }
      } else {
         // Now there is a negative number in the group.

         if (group_avg == group_min) {
            // Note that score <= group_avg
            return 1;
         } else {
            // The minimum maps to 0 and the average to 1. An average equal to a negative minimum
            // means all scores are equal, which returns 1 above.
            return ((score - group_min) / (group_avg - group_min));
         }
      }
   }

}
