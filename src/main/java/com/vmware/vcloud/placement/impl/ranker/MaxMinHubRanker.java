/*
 * Ranks candidate hubs for one placement subject. rankHubs calls retrieveHubRankingData, which
 * checks which resource pool properties the catalog knows, fetches them for every candidate hub in
 * one call, and builds one HubRankingData per hub. Each hub's preferred flag comes from
 * computePreferredHub and its free storage from getFreeCapacityForProfile. If the data cannot be
 * gathered, the hubs come back unranked. Otherwise the shared rankingParams is reloaded from the
 * configuration service and handed, with the hub and subject data, to MaxMinRankingAlgorithm,
 * whose result is returned.
 */
package com.vmware.vcloud.placement.impl.ranker;

import com.vmware.pbm.placement.PlacementHubRequirement;
import com.vmware.pbm.placement.impl.PlacementUtil;
import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectInfo;
import com.vmware.pbm.resourcecatalog.PropertyMetadata;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.ssdc.util.Pair;
import com.vmware.ssdc.val.types.ValRefType;
import com.vmware.vcloud.common.cell.configuration.ConfigurationService;
import com.vmware.vcloud.common.diagnostics.Diagnostics;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubPreference;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.engine.HubRanker;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.ProfileRequirement;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * A placement hub ranker. It performs the following steps:
 * <ol>
 * <li> retrieve the resource capacity of each candidate hub from the resource catalog </li>
 * <li> load the ranking parameters from the configuration service</li>
 * <li> initialize an instance of <code>MaxMinRankingAlgorithm</code> with the relevant information and run ranking.</li>
 * </ol>
 */
public class MaxMinHubRanker implements HubRanker {

   /**
    * Each constant below is a resource catalog property name; it is used both to request the
    * property and as the key when reading a hub's fetched property map.
    */
   private static final String MEM_TOTAL_CAPACITY_MB = "memoryTotalMB";

   private static final String CPU_TOTAL_CAPACITY_MHZ = "cpuTotalMHz";

   /**
    * memoryMB, cpuMHz and storageMB feed the fields that HubRankingData.isValid requires, so a hub
    * missing one of them makes its constructor throw.
    */
   private static final String MEM_UNRESERVED_CAPACITY_MB = "memoryMB";

   private static final String CPU_UNRESERVED_CAPACITY_MHZ = "cpuMHz";

   private static final String MEMORY_MAX_BURST_MB = "memoryMaxBurstMB";

   private static final String CPU_MAX_BURST_MHZ = "cpuMaxBurstMHz";

   private static final String MEMORY_UNDEPLOYED_MB = "memoryUndeployedMB";

   private static final String CPU_UNDEPLOYED_MHZ = "cpuUndeployedMHz";

   private static final String STORAGE_FREE_CAPACITY_MB = "storageMB";

   /**
    * For each hub this property holds a collection of (storage profile name, free MB) pairs, read
    * by getFreeCapacityForProfile.
    */
   private static final String STORAGE_PROFILE_FREE_CAPACITY_MB = "storageTier";

   private static final String STORAGE_TOTAL_CAPACITY_MB = "storageTotalMB";

   private static final String RP_CONFIG_STATUS = "resourcePoolConfigStatus";

   /**
    * Required set: if the catalog does not list every one of these names, no ranking data is built
    * and rankHubs returns the hubs unranked.
    */
   private static final Set<String> resPoolProperties =
         new HashSet<String>(Arrays.asList(MEM_UNRESERVED_CAPACITY_MB,
                        CPU_UNRESERVED_CAPACITY_MHZ,
                        STORAGE_FREE_CAPACITY_MB,
                        STORAGE_PROFILE_FREE_CAPACITY_MB));

   /**
    * Optional set: only the names the catalog lists are requested, so an absent one becomes a null
    * field in HubRankingData.
    */
   private static final Set<String> resPoolOptionalProperties = new HashSet<String>(Arrays.asList(
         MEM_TOTAL_CAPACITY_MB,
         CPU_TOTAL_CAPACITY_MHZ,
         MEMORY_MAX_BURST_MB,
         CPU_MAX_BURST_MHZ,
         MEMORY_UNDEPLOYED_MB,
         CPU_UNDEPLOYED_MHZ,
         STORAGE_TOTAL_CAPACITY_MB,
         RP_CONFIG_STATUS));

   private static final Logger logger = LoggerHelper
         .getLogger(MaxMinHubRanker.class.getName());


   // resource catalog instance
   private final ResourceCatalog catalog;

   /**
    * The same instance is reloaded from the configuration service on every rankHubs call before
    * being passed to the algorithm, so its values reflect the latest configuration.
    */
   private final MaxMinRankingParameters rankingParams;

   // configuration service instance
   private final ConfigurationService config;

   public MaxMinHubRanker(ResourceCatalog catalog,
                          MaxMinRankingParameters rankingParams, ConfigurationService configurationService) {
      this.catalog = catalog;
      this.rankingParams = rankingParams;
      this.config = configurationService;
   }

   /**
    * An empty hub map gives an empty list. If no ranking data can be built, the result is the
    * map's keys in its own iteration order. currentAssignment and subject are used only for
    * preferences, the subject's ranking data and storage profile lookup.
    */
   @Override
   @Diagnostics
   public List<URI> rankHubs(Map<PlacementSubject, SubjectAssignment> currentAssignment,
                             PlacementSubject subject, Map<URI, List<HubRank>> hubs) {
      assert hubs != null;
      if (hubs.isEmpty()) {
         MaxMinHubRanker.logger.warn("rankHubs: no hubs to rank");
         return new ArrayList<URI>();
      }

      List<HubRankingData> hubDataList = retrieveHubRankingData(currentAssignment, subject, hubs);
      // Empty only when the catalog lacks a required property or retrieval threw
      // InvalidArgumentException; otherwise one entry exists per hub.
      if (hubDataList.isEmpty())
         return new ArrayList<URI>(hubs.keySet());

      // load ranking params from configuration service
      rankingParams.loadFromConfigurationService(config);

      // instantiate variables needed for the ranking algorithm
      SubjectRankingData subjectData = SubjectRankingData.create(subject);
      MaxMinRankingAlgorithm algorithm =
            new MaxMinRankingAlgorithm(hubDataList, subjectData, rankingParams, logger);
      return algorithm.computeRanking();
   }



   /**
    * Preferences come in two tiers. If the subject has any ResourcePoolAffinity requirement that
    * is not strong anti-affinity, only the union of their hubs is returned; for example, affinity
    * to {A} yields {A} even if hub B is marked PREFER_HUB. Otherwise the result is every hub with
    * a PREFER_HUB rank plus the hub of every current assignment.
    */
   private static Set<URI> computePreferredHub(
         Map<PlacementSubject, SubjectAssignment> currentAssignment, Map<URI, List<HubRank>> hubResult,
         PlacementSubject subject) {
      Set<URI> preferred = new HashSet<URI>();

      // 1st preference: any ResourcePoolAffinity requirements on hubs
      for (Requirement<?> requirement : subject.getRequirements()) {
         if (requirement instanceof PlacementHubRequirement) {
            PlacementHubRequirement deployReq = (PlacementHubRequirement) requirement;
            RequirementType reqType = deployReq.getType();
            if (reqType == RequirementType.ResourcePoolAffinity) {
               // The check compares against the constant, so a null affinity type also counts as a
               // preference.
               if (!AffinityType.STRONG_ANTI_AFFINITY.equals(deployReq.getAffinityType())) {
                  preferred.addAll(deployReq.getValue());
               }
            }
         }
      }

      if (!preferred.isEmpty()) {
         return preferred;
      }

      // 2nd preference: use hub preference from the hub rank data, plus the currently assigned hubs.
      if (hubResult != null) {
         for (URI hubId : hubResult.keySet()) {
            List<HubRank> hubRankList = hubResult.get(hubId);
            // Any one PREFER_HUB entry in a hub's list is enough; each list is expected to be
            // non-null.
            for (HubRank rankData : hubRankList) {
               if (rankData.getPreference() == HubPreference.PREFER_HUB)
                  preferred.add(hubId);
            }
         }
      }

      // This takes the hubs of all assigned subjects in the map, not just this subject, and needs
      // currentAssignment to be non-null.
      Collection<SubjectAssignment> subjectAssignments =
            currentAssignment.values();
      for (SubjectAssignment assignment : subjectAssignments) {
         if (assignment != null) {
            preferred.add(assignment.getHub());
         }
      }

      return preferred;
   }

   /**
    * Retrieve hub ranking data for all candidate hubs. All ranking data
    * is obtained by accessing the resource catalog.
    *
    * @param currentAssignment
    * @param subject
    * @param hubRankData
    * @return ranking data for all candidate hubs, or an empty list if the
    *         resource catalog cannot provide it.
    */
   private List<HubRankingData> retrieveHubRankingData(
         Map<PlacementSubject, SubjectAssignment> currentAssignment,
         PlacementSubject subject, Map<URI, List<HubRank>> hubRankData) {
      // Returns an empty list on either failure, which rankHubs turns into unranked output.
      List<HubRankingData> rankingDataList = new ArrayList<HubRankingData>();
      // 1. Retrieve all properties of resource pool object from the resource catalog
      ObjectInfo objectInfo = catalog.enumerateProperties(ValRefType.RESOURCE_POOL.toString());
      Set<String> supportedProperties = new HashSet<String>();
      for (PropertyMetadata prop : objectInfo.getProperty()) {
         supportedProperties.add(prop.getName());
      }
      // 2. Check if we can support hub ranking based on available properties
      //    in the resource catalog.
      Set<String> propsToFetch = new HashSet<String>();
      propsToFetch.addAll(resPoolProperties);
      if (!supportedProperties.containsAll(resPoolProperties)) {
         // Removing the supported names leaves only the missing required ones for the log; for
         // example, a catalog without storageTier logs [storageTier].
         propsToFetch.removeAll(supportedProperties);
         MaxMinHubRanker.logger
               .warn(
                     "retrieveHubRankingData :ResourceCatalog does not have properties {0}",
                     Arrays.deepToString(propsToFetch.toArray()));
         return new ArrayList<HubRankingData>();
      }
      // Intersecting keeps only the optional names the catalog actually lists.
      Set<String> supportedOpt = new HashSet<String>(
            resPoolOptionalProperties);
      supportedOpt.retainAll(supportedProperties);
      // 3. Optional properties are fetched explicitly if they exist.
      propsToFetch.addAll(supportedOpt);
      // 4. Retrieve property from catalog and get the capacity info for each
      // candidate hub.
      Set<URI> hubsToRank = hubRankData.keySet();
      Map<URI, Map<String, Object>> properties = null;
      try {
         // A single catalog call covers all hubs, and the result is regrouped into a per-hub map
         // of property name to value.
         properties = PlacementUtil.convertToPropertyMap(catalog.retrieveProperty(hubsToRank, propsToFetch));
      } catch (InvalidArgumentException ex) {
         MaxMinHubRanker.logger
               .warn("retrieveHubRankingData :Exception is thrown when retrieving hub properties. {0}",
                     ex.getMessage());
         return new ArrayList<HubRankingData>();
      }

      Set<URI> preferredHubs = computePreferredHub(currentAssignment, hubRankData, subject);

      for (URI hubId : hubsToRank) {
         // Each candidate hub is expected to have an entry here; values are cast directly to Long
         // or String below.
         Map<String, Object> hubProps = properties.get(hubId);
         Long cpuUnreservedCapacityMHz = null;
         Long memoryTotalCapacityMB = null;
         Long cpuTotalCapacityMHz = null;
         Long cpuMaxBurstMHz = null;
         Long memoryUnreservedCapacityMB = null;
         Long memoryMaxBurstMB;
         Long memoryUndeployedMB = null;
         Long storageFreeCapacityMB = null;
         Long cpuUndeployedMHz = null;
         Long storageTotalCapacityMB = null;
         String resourcePoolConfigStatus = null;

         cpuUnreservedCapacityMHz = (Long) hubProps.get(CPU_UNRESERVED_CAPACITY_MHZ);
         memoryUnreservedCapacityMB = (Long) hubProps.get(MEM_UNRESERVED_CAPACITY_MB);
         storageFreeCapacityMB = getFreeCapacityForProfile(hubProps, subject);
         cpuMaxBurstMHz = (Long) hubProps.get(CPU_MAX_BURST_MHZ);
         memoryMaxBurstMB = (Long) hubProps.get(MEMORY_MAX_BURST_MB);
         cpuUndeployedMHz = (Long) hubProps.get(CPU_UNDEPLOYED_MHZ);
         memoryUndeployedMB = (Long) hubProps.get(MEMORY_UNDEPLOYED_MB);
         storageTotalCapacityMB = (Long) hubProps.get(STORAGE_TOTAL_CAPACITY_MB);
         resourcePoolConfigStatus = (String) hubProps.get(RP_CONFIG_STATUS);
         memoryTotalCapacityMB = (Long) hubProps.get(MEM_TOTAL_CAPACITY_MB);
         cpuTotalCapacityMHz = (Long) hubProps.get(CPU_TOTAL_CAPACITY_MHZ);

         // avoided starts false; the HubRankingData constructor raises it for any non-null status
         // other than exactly "GREEN". That constructor throws IllegalArgumentException when
         // memory or cpu unreserved capacity is null, and this propagates out of rankHubs.
         boolean avoided = false;
         boolean preferred = preferredHubs.contains(hubId);
         HubRankingData rankingData =
               new HubRankingData(hubId, memoryUnreservedCapacityMB, memoryTotalCapacityMB, memoryMaxBurstMB, memoryUndeployedMB,
                     cpuUnreservedCapacityMHz, cpuTotalCapacityMHz, cpuMaxBurstMHz,
                     cpuUndeployedMHz, storageFreeCapacityMB, storageTotalCapacityMB,
                     resourcePoolConfigStatus, preferred, avoided);
         MaxMinHubRanker.logger.debug("{0}", rankingData);
         rankingDataList.add(rankingData);
      }

      return rankingDataList;
   }

   /**
    * Only StorageTier profile requirements are considered. A named profile returns the matching
    * pair's free MB; for example, "gold" with pairs [(silver,500),(gold,200)] gives 200. "*" or no
    * match falls through to the aggregate storageMB value, or 0 if that is absent, so the result
    * is never null.
    */
   private Long getFreeCapacityForProfile(Map<String, Object> hubProperties, PlacementSubject subject) {
      Long maxAvailable;
      final String ANY_STORAGE_CLASS_NAME = "*";

      for (Requirement<?> requirement : subject.getRequirements()) {
         if (!(requirement instanceof ProfileRequirement))
            continue;

         ProfileRequirement profileReq = (ProfileRequirement) requirement;
         if (profileReq.getType() != RequirementType.StorageTier)
            continue;

         // storageTier is a required property, so it is always requested; the cast assumes pairs
         // of name and Long.
         @SuppressWarnings("unchecked")
         Collection<Pair<String, Long>> profileAndCapacitiesForHub =
               (Collection<Pair<String, Long>>) hubProperties.get(STORAGE_PROFILE_FREE_CAPACITY_MB);

         String requiredProfile = profileReq.getName();
         if (requiredProfile == null) {
            logger.error("Required storage profile is NULL in ranker");
            // break ends the scan of remaining requirements and goes straight to the aggregate
            // fallback.
            break;
         }

         boolean anyProfile = ANY_STORAGE_CLASS_NAME.equals(requiredProfile);
         if (!anyProfile) {
            for (Pair<String, Long> profileAndCapacity : profileAndCapacitiesForHub) {
               if (profileAndCapacity.getFirst().equals(requiredProfile)) {
                  maxAvailable = profileAndCapacity.getSecond();
                  assert maxAvailable != null;
                  MaxMinHubRanker.logger.trace("Required storage profile {0} has free capacity {1}",
                        requiredProfile, maxAvailable);
                  return maxAvailable;
               }
            }
            // After a miss, the scan continues with any further StorageTier requirement before
            // falling back.
            logger.error("Required storage profile {0} not found in ranker", requiredProfile);
         }
      }

      // either empty requirement list or storage profile requirement not found
      maxAvailable = (Long) hubProperties.get(STORAGE_FREE_CAPACITY_MB);
      // Defaulting to 0 keeps storage free capacity non-null, so HubRankingData validation never
      // fails on storage.
      if (maxAvailable == null) {
         maxAvailable = 0L;
      }
      MaxMinHubRanker.logger.trace("Hub has free capacity {0} and no storage profile requirement", maxAvailable);
      return maxAvailable;
   }
}
