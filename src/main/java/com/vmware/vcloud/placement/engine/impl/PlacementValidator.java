/*
 * Checks a calculate-solution extension reply against the request it answered, and collects every
 * problem found instead of stopping at the first one. validateSubjectProposals compares each
 * requested subject's hubs with the reply's ranked and rejected hubs, and records the ranked hubs
 * per subject. validateSolution reads that record, so it must run second. Datastore references in
 * rank data and in storage assignments are parsed and looked up in DatastoreDao. If any message
 * was collected, validate throws one RuntimeException with all the messages joined by ",".
 */
package com.vmware.vcloud.placement.engine.impl;

import com.vmware.ssdc.val.types.DatastoreVALRef;
import com.vmware.ssdc.val.types.VALRef;
import com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionPointContext;
import com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionResponseValidator;
import com.vmware.vcloud.extensibility.platform.PlacementProposalType;
import com.vmware.vcloud.extensibility.platform.SubjectHubAssignmentType;
import com.vmware.vcloud.extensibility.platform.SubjectProposalType;
import com.vmware.vcloud.placement.dao.DatastoreDao;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validates the response map from CalculatePlacementSolutionExtensionPointActivity.
 * 
 * Properties checked:
 * 1. Datastores are valid if present.
 * 2. Entries in subject proposal match request.
 * 3. Hub assignment is present in subject proposal data.
 *
 */
public class PlacementValidator implements ExtensionResponseValidator<PlacementProposalType, PlacementProposalType> {

   @Autowired
   private DatastoreDao datastoreDao;
   
   @Override
   public void validate(ExtensionPointContext extensionPointContext, PlacementProposalType extensionRequest, PlacementProposalType extensionResponse) {
      List<String> validationErrors = new ArrayList<>();
      // Filled by validateSubjectProposals with subject id to ranked hub URIs. It only gets
      // entries for subjects present in both the request and the reply.
      Map<String, Set<String>> responseSubjectsRankedHubsMap = new HashMap<>();

      // Validate subject proposals.
      validateSubjectProposals(extensionRequest, extensionResponse, validationErrors,
            responseSubjectsRankedHubsMap);
      // Validate solution.
      validateSolution(extensionResponse, validationErrors, responseSubjectsRankedHubsMap);

      if (!validationErrors.isEmpty()) {
         throw new RuntimeException(validationErrors.stream().collect(Collectors.joining(",")));
      }
   }

   private void validateSubjectProposals(PlacementProposalType extensionRequest,
         PlacementProposalType extensionResponse, List<String> validationErrors,
         Map<String, Set<String>> responseSubjectsRankedHubsMap) {
      // Collectors.toMap throws IllegalStateException if the reply repeats a subject id, before
      // any message is collected.
      Map<String, SubjectProposalType> subjectProposalResponsesMap =
            extensionResponse.getSubjectProposal().stream().collect(Collectors.toMap(SubjectProposalType::getSubjectId,
                  s -> s));
      // Only requested subjects are walked. A reply subject that is not in the request is not
      // flagged here.
      for (SubjectProposalType subjectProposal : extensionRequest.getSubjectProposal()) {
         if (!subjectProposalResponsesMap.containsKey(subjectProposal.getSubjectId())) {
            validationErrors.add(String.format("Expected subject missing from response: %s",
                  subjectProposal.getSubjectId()));
            continue;
         }

         SubjectProposalType responseSubjectProposal = subjectProposalResponsesMap.get(subjectProposal.getSubjectId());
         // Every hub the request named for this subject, whether ranked or rejected. Each must
         // appear exactly once in the reply, in one of the two lists.
         Set<String> requestTotalHubsList = new HashSet<>();
         requestTotalHubsList.addAll(subjectProposal.getRankData().stream().map(r -> r.getHubUri()).collect(Collectors.toList()));
         requestTotalHubsList.addAll(subjectProposal.getRejectedHubs().getRejectedHub().stream().map(r -> r.getHubUri()).collect(Collectors.toList()));
         Set<String> responseTotalHubsList = new HashSet<>();
         Map<String, SubjectProposalType.RankData> responseRankDataMap = new HashMap<>();

         // validateHub runs before the hub is added to the reply set, so the duplicate check only
         // sees earlier entries. A hub ranked twice passes once and is reported as a duplicate the
         // second time.
         responseSubjectProposal.getRankData().forEach(rankData -> {
            // Hub should be in original request and should only be present once in the response.
            validateHub(validationErrors, requestTotalHubsList, responseTotalHubsList, rankData.getHubUri());
            responseTotalHubsList.add(rankData.getHubUri());
            validateHubRankData(validationErrors, rankData);
            responseRankDataMap.put(rankData.getHubUri(), rankData);
         });

         // Rejected hubs are checked after the rank data. A hub that is both ranked and rejected
         // therefore gets both a duplicate error and a rejected-in-rank-data error.
         responseSubjectProposal.getRejectedHubs().getRejectedHub().forEach(rejectedHub -> {
            validateRejectedHub(rejectedHub, validationErrors,
                  requestTotalHubsList, responseTotalHubsList,
                  responseRankDataMap);
            responseTotalHubsList.add(rejectedHub.getHubUri());
         });

         // Check that all hubs are included in the response.
         requestTotalHubsList.removeAll(responseTotalHubsList);
         if (!requestTotalHubsList.isEmpty()) {
            validationErrors.add(String.format("Expected hub(s) not present in response: %s",
                  requestTotalHubsList.stream().collect(Collectors.joining(","))));
         }
         
         // Save ranked hub URIs for validating assigned solution. 
         Set<String> rankDataHubUris = responseRankDataMap.values().stream().map(r -> r.getHubUri()).collect(Collectors.toSet());
         responseSubjectsRankedHubsMap.put(subjectProposal.getSubjectId(), rankDataHubUris);
      }
   }

   /**
    * Only hub ranks with storage fabric data are checked: their storage container and each VM disk
    * container.
    */
   private void validateHubRankData(List<String> validationErrors, SubjectProposalType.RankData rankData) {
      rankData.getHubRank().forEach(hubRank -> {
         if (hubRank.getStorageFabricData() != null) {
            validateDatastore(validationErrors,
                  hubRank.getStorageFabricData().getStorageContainer().getValRef());
            hubRank.getStorageFabricData().getVmDiskStorageContainer()
                  .forEach(diskStorageContainer -> validateDatastore(validationErrors,
                        diskStorageContainer.getValRef()));
         }
      });
   }

   private void validateRejectedHub(SubjectProposalType.RejectedHubs.RejectedHub rejectedHub,
         List<String> validationErrors, Set<String> requestTotalHubsList,
         Set<String> responseTotalHubsList, Map<String, SubjectProposalType.RankData> responseRankDataMap) {
      validateHub(validationErrors, requestTotalHubsList, responseTotalHubsList,
            rejectedHub.getHubUri());

      // The rank-data map is complete at this point because every rank entry is processed before
      // any rejected hub.
      if (responseRankDataMap.containsKey(rejectedHub.getHubUri())) {
         validationErrors.add(String.format("Rejected Hub cannot be present in RankData: %s",
               rejectedHub.getHubUri()));
      }
   }

   /**
    * The two checks are independent, so one hub can add both messages.
    */
   private void validateHub(List<String> validationErrors, Set<String> requestTotalHubsList,
         Set<String> responseTotalHubsList, String hubUri) {
      if (!requestTotalHubsList.contains(hubUri)) {
         validationErrors.add(String.format("Hub in rank data was not in original request: %s",
               hubUri));
      }
      if (responseTotalHubsList.contains(hubUri)) {
         validationErrors.add(String.format("Duplicate Hub in response: %s",
               hubUri));
      }
   }

   private void validateSolution(PlacementProposalType extensionResponse, List<String> validationErrors,
         Map<String, Set<String>> responseSubjectsRankedHubsMap) {
      for (SubjectHubAssignmentType assignment : extensionResponse.getProposedSolution()
            .getSubjectHubAssignment()) {
         // A subject is missing from the map if it was not requested, or if it was requested but
         // absent from the reply's proposals.
         if (!responseSubjectsRankedHubsMap.containsKey(assignment.getSubjectId())) {
            validationErrors.add(String.format("Proposed Solution subject is not present in proposals list: %s",
                  assignment.getSubjectId()));
            continue;
         }            
         Set<String> hubUris = responseSubjectsRankedHubsMap.get(assignment.getSubjectId());
         // A hub assignment must name one of the subject's ranked hubs; a rejected hub fails this
         // check.
         if (assignment.getHubUri() != null) {
            if (hubUris == null || !hubUris.contains(assignment.getHubUri())) {
               validationErrors.add(String.format("Proposed solution hub is not present in proposals rank data list: %s",
                     assignment.getHubUri()));
            }
            
            // Check storage container
            if (assignment.getStorageAssignment() != null) {
               validateDatastore(validationErrors,
                     assignment.getStorageAssignment().getStorageContainer().getValRef());
               assignment.getStorageAssignment().getVmDiskStorageContainer().forEach(
                     diskStorageContainer -> validateDatastore(validationErrors, diskStorageContainer.getValRef()));
            }
         } else {
            // With no hub assigned, the subject's reply proposal must have empty rank data, i.e.
            // every hub rejected. Any matching proposal with rank data adds the message.
            for (SubjectProposalType proposal : extensionResponse.getSubjectProposal()) {
               if (proposal.getSubjectId().equals(assignment.getSubjectId()) &&
                     !CollectionUtils.isEmpty(proposal.getRankData())) {
                  validationErrors.add(String.format("All hubs should be in rejected list. No proposed solution for hub: %s",
                        assignment.getSubjectId()));
               }
            }            
         }
      }
   }

   /**
    * Distinguishes a reference that cannot be parsed as a datastore reference from a well-formed
    * one that DatastoreDao does not know, using a different message for each.
    */
   private void validateDatastore(List<String> validationErrors, String datastoreValRefStr) {
      try {
         // URI.create throws IllegalArgumentException for a malformed string, and the cast throws
         // ClassCastException for a reference of another type. Both are recorded as an invalid
         // reference and do not stop the validation.
         DatastoreVALRef datastoreValRef = (DatastoreVALRef) VALRef.fromURI(URI.create(datastoreValRefStr));
         if (!datastoreDao.datastoreExistsForValRef(datastoreValRef)) {
            validationErrors.add(String.format("Datastore not found: %s",
                  datastoreValRefStr));
         }
      } catch (IllegalArgumentException | ClassCastException e) {
         validationErrors.add(String.format("Invalid datastore reference in response: %s",
               datastoreValRefStr));
      }
   }
}
