/*
 * Translates placement data between the internal placement model and the generated
 * extensibility-platform types, in both directions. One nested class turns subjects, their
 * requirements, hub rankings, rejected hubs, affinity rules and current hub assignments into
 * generated request objects. The other turns an extension's reply back into new placement subjects
 * and into a map from subject to assignment. Both directions share the data-entry name constants,
 * so a name written on the way out is the name looked up on the way back. Composite VM
 * requirements are flattened into one generated entry per disk tagged with a vmDiskRef entry, and
 * the inbound side regroups them by type and disk. Inbound validation collects problems in an
 * error list, which is logged and turned into an exception once a subject's requirements are
 * built.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.ExistingPlacementSubject;
import com.vmware.pbm.placement.ExistingPlacementSubjectData;
import com.vmware.pbm.placement.ExistingVmSubject;
import com.vmware.pbm.placement.ExistingVmSubjectData;
import com.vmware.pbm.placement.PlacementException;
import com.vmware.pbm.placement.PlacementHubRequirement;
import com.vmware.pbm.placement.PlacementHubRequirementData;
import com.vmware.pbm.placement.PlacementSubject;
import com.vmware.pbm.placement.PlacementSubjectData;
import com.vmware.pbm.placement.VirtualMachineComputeAffinityRequirement;
import com.vmware.pbm.placement.VirtualMachineStorageAffinityRequirement;
import com.vmware.ssdc.val.types.DatastoreVALRef;
import com.vmware.ssdc.val.types.StoragePodVALRef;
import com.vmware.ssdc.val.types.VALRef;
import com.vmware.ssdc.val.types.ValRefType;
import com.vmware.vcloud.api.presentation.service.InvalidRequirementModificationByExtensionException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.extensibility.platform.AffinityRuleType;
import com.vmware.vcloud.extensibility.platform.AffinityRulesType;
import com.vmware.vcloud.extensibility.platform.BooleanDataType;
import com.vmware.vcloud.extensibility.platform.DataType;
import com.vmware.vcloud.extensibility.platform.LocalizableMessageType;
import com.vmware.vcloud.extensibility.platform.LongDataType;
import com.vmware.vcloud.extensibility.platform.ObjectFactory;
import com.vmware.vcloud.extensibility.platform.PlacementProposalType;
import com.vmware.vcloud.extensibility.platform.ProposedSolutionType;
import com.vmware.vcloud.extensibility.platform.Requirements;
import com.vmware.vcloud.extensibility.platform.StorageContainer;
import com.vmware.vcloud.extensibility.platform.StorageFabricDataType;
import com.vmware.vcloud.extensibility.platform.StringArrayDataType;
import com.vmware.vcloud.extensibility.platform.StringDataType;
import com.vmware.vcloud.extensibility.platform.SubjectHubAssignmentType;
import com.vmware.vcloud.extensibility.platform.SubjectProposalType;
import com.vmware.vcloud.extensibility.platform.SubjectType;
import com.vmware.vcloud.extensibility.platform.VmAffinityDataType;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.FabricData;
import com.vmware.vcloud.placement.api.FabricDataImpl;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.LocalizableMessage;
import com.vmware.vcloud.placement.api.NoPlacementSolutionFromExtensionException;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.RejectedHub;
import com.vmware.vcloud.placement.api.ResourceRankMetric;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.api.VmDiskRef;
import com.vmware.vcloud.placement.engine.api.GatewayPlacementResultData;
import com.vmware.vcloud.placement.engine.api.IndependentDiskPlacementResultData;
import com.vmware.vcloud.placement.engine.api.MediaPlacementResultData;
import com.vmware.vcloud.placement.engine.api.SimplePlacementResult;
import com.vmware.vcloud.placement.engine.api.SimplePlacementResultData;
import com.vmware.vcloud.placement.engine.api.StorageContainerPlacementResult;
import com.vmware.vcloud.placement.engine.api.StorageContainerPlacementResultData;
import com.vmware.vcloud.placement.engine.api.StoragePlacementResult;
import com.vmware.vcloud.placement.engine.api.VirtualMachineInitialPlacementResult;
import com.vmware.vcloud.placement.engine.api.VirtualMachineInitialPlacementResultData;
import com.vmware.vcloud.placement.engine.api.VirtualMachinePlacementResult;
import com.vmware.vcloud.placement.engine.api.VirtualMachinePlacementResultData;
import com.vmware.vcloud.placement.engine.impl.CalculatePlacementSolutionExtensionPointActivity;
import com.vmware.vcloud.placement.engine.impl.PlacementSolverImpl;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.CapacityRequirement;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirement;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirementData;
import com.vmware.vcloud.placement.requirements.DatastoreFilterRequirement;
import com.vmware.vcloud.placement.requirements.ExternalRequirement;
import com.vmware.vcloud.placement.requirements.FpVmWithNamedDiskRequirement;
import com.vmware.vcloud.placement.requirements.HardwareVersionRequirement;
import com.vmware.vcloud.placement.requirements.HardwareVersionRequirementData;
import com.vmware.vcloud.placement.requirements.HostSelectionRequirement;
import com.vmware.vcloud.placement.requirements.HostSelectionRequirementData;
import com.vmware.vcloud.placement.requirements.HubVMotionDomainRequirement;
import com.vmware.vcloud.placement.requirements.HubVMotionDomainRequirementData;
import com.vmware.vcloud.placement.requirements.IopsCapacityRequirement;
import com.vmware.vcloud.placement.requirements.NetworkRequirement;
import com.vmware.vcloud.placement.requirements.NetworkRequirementData;
import com.vmware.vcloud.placement.requirements.ProfileRequirement;
import com.vmware.vcloud.placement.requirements.ProfileRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.requirements.VirtualMachineDatastoreAffinityRequirement;
import com.vmware.vcloud.placement.requirements.VirtualMachineDatastoreAffinityRequirementData;
import com.vmware.vcloud.placement.requirements.VirtualMachineFastProvisioningRequirement;
import com.vmware.vcloud.placement.requirements.VirtualMachineFastProvisioningRequirementData;
import com.vmware.vcloud.placement.requirements.VirtualMachineIopsCapacityRequirement;
import com.vmware.vcloud.placement.requirements.VirtualMachineIopsCapacityRequirementData;
import com.vmware.vcloud.placement.requirements.VirtualMachineStorageCapacityRequirement;
import com.vmware.vcloud.placement.requirements.VirtualMachineStorageCapacityRequirementData;
import com.vmware.vcloud.placement.requirements.VrpRequirement;
import com.vmware.vcloud.placement.requirements.VrpRequirementData;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * Utility class for {@link CalculatePlacementSolutionExtensionPointActivity}.
 *
 */
public class PlacementExtensionPointUtility {
   /**
    * Used only by the inbound side: logErrors writes validation failures at error level, and
    * ensureAssignmentPresentAndLogMessage writes extension messages at debug level.
    */
   private static final Logger logger = LoggerHelper.getLogger(PlacementExtensionPointUtility.class.getName());

   /**
    * Names of the data entries inside a generated requirement. Outbound builders write entries
    * under these names and inbound readers look them up by the same strings, so renaming one
    * breaks the round trip with the extension. The public ones can also be read from outside this
    * class.
    */
   public static final String PROFILE_NAME = "profile";
   public static final String NETWORK_NAME = "network";
   public static final String NETWORK_POOL_NAME = "networkPool";
   public static final String VMOTION_DOMAIN_NAME = "currentHub";
   public static final String VRP_NAME = "virtualResourcePoolId";
   public static final String AFFINITY_NAME = "affinity";
   public static final String AFFINITY_OBJECT_NAME = "affinityObject";
   /**
    * Private entry names used only inside this file. vmDiskRef tags per-disk requirements.
    * isMandatory, checkMinHostCapacity and isThinProvisioned carry flags that the inbound builders
    * require to agree across all entries of one type.
    */
   private static final String IOPS_NAME = "iops";
   private static final String STORAGE_NAME = "capacityRequiredMb";
   private static final String FAST_PROVISIONING_NAME = "sourceVm";
   private static final String FP_VM_NAME = "fpVm";
   private static final String HW_VERSION_NAME = "hwVersion";
   private static final String VM_DISK_REF = "vmDiskRef";
   private static final String IS_MANDATORY_NAME = "isMandatory";
   private static final String CHECK_MIN_HOST_CAP_NAME = "checkMinHostCapacity";
   private static final String AFFINITY_RULE_NAME = "affinityRule";
   private static final String IS_THIN_PROV_NAME = "isThinProvisioned";
   private static final String HOST_SELECTION = "host";

   /**
    * Class with utility methods and classes that are used to translate
    * from the internal representation of placement subject / proposals to the representation
    * sent to / from the Extensibility platform.
    */
   public static class InternalToGeneratedMapping {
      /**
       * Creates a new generated request with the subjects and their requirements.
       * @param subjects
       *           The subjects to be placed
       * @return
       *           A new generated {@link Requirements} object derived from the subjects
       */
      public static Requirements createRequirementsBasedOnPlacementSubjects(Collection<PlacementSubject> subjects) {
         // One factory is created here and passed down, so every generated object in the request
         // comes from it. Each subject becomes one SubjectType in iteration order. An empty
         // collection yields a Requirements object with no subjects.
         com.vmware.vcloud.extensibility.platform.ObjectFactory objectfactory = new ObjectFactory();
         Requirements requirements = objectfactory.createRequirements();

         for (PlacementSubject ps : subjects) {
            requirements.getSubject().add(createSubjectTypeBasedOnPlacementSubject(ps, objectfactory));
         }
         return requirements;
      }

      /**
       * Creates the generated placement proposal to be sent to the extension. The current assignments
       * is a map from the subject to the subect's assignment. The assignment may be null if there
       * is currently no solution for the subject. Since errors can have localizable messages, the generated
       * request requires a reference to the specific error the current assignments are bound to.
       */
      public static PlacementProposalType createPlacementProposalTypeBasedOnPlacementProposal(
         PlacementProposal initial,
         Map<com.vmware.vcloud.placement.api.PlacementSubject, SubjectAssignment> currentAssignments,
         PlacementException.ErrorCode errorCodeForNoHubAssignment,
         ObjectFactory objectFactory) {
         // Builds the result in three parts: one SubjectProposalType per subject proposal, the
         // proposed solution built from currentAssignments, and affinity rules. The rules are set
         // only when the proposal has at least one, so a null or empty list leaves affinityRules
         // unset rather than empty.
         PlacementProposalType result = objectFactory.createPlacementProposalType();
         for (SubjectProposal subjectProposal : initial.getSubjectProposals()) {
            result.getSubjectProposal().add(createSubjectProposalTypeFromSubjectProposal(subjectProposal, objectFactory));
         }
         result.setProposedSolution(createProposedSolutionTypeBasedOnCurrentAssignment(initial, currentAssignments, errorCodeForNoHubAssignment, objectFactory));
         if (!CollectionUtils.isEmpty(initial.getAffinityRules())) {
            result.setAffinityRules(createAffinityRulesTypeBasedOnAffinityRules(initial.getAffinityRules(), objectFactory));
         }
         return result;
      }

      private static AffinityRulesType createAffinityRulesTypeBasedOnAffinityRules(
         List<AffinityRule> affinitRules,
         ObjectFactory objectFactory) {
         // Converts each rule in list order. The only caller reaches this with a non-empty list.
         AffinityRulesType result = objectFactory.createAffinityRulesType();
         for (AffinityRule affinityRule : affinitRules) {
            result.getAffinityRule().add(createAffinityRuleTypeBasedOnAffinityRule(affinityRule, objectFactory));
         }
         return result;
      }

      private static AffinityRuleType createAffinityRuleTypeBasedOnAffinityRule(
         AffinityRule affinityRule,
         ObjectFactory objectFactory) {
         // Scope type and polarity travel as enum constant names. Subjects are sent as URI
         // strings. Each subject-to-hub map entry becomes a SubjectHubAssignmentType keyed by the
         // subject URI string, and map iteration order decides the order of those entries.
         AffinityRuleType result = objectFactory.createAffinityRuleType();
         result.setAffinityScopeType(affinityRule.getAffinityScopeType().name());
         result.setAffinityPolarity(affinityRule.getPolarity().name());

         for (URI subjectUri : affinityRule.getSubjects()) {
            AffinityRuleType.Subject subject = objectFactory.createAffinityRuleTypeSubject();
            subject.setSubjectUri(subjectUri.toString());
            result.getSubject().add(subject);
         }

         for (Map.Entry<URI, URI> entry : affinityRule.getSubjectHubAssignments().entrySet()) {
            SubjectHubAssignmentType subHubType = objectFactory.createSubjectHubAssignmentType();
            subHubType.setSubjectId(entry.getKey().toString());
            subHubType.setHubUri(entry.getValue().toString());
            result.getSubjectHubAssignment().add(subHubType);
         }

         return result;
      }

      private static ProposedSolutionType createProposedSolutionTypeBasedOnCurrentAssignment(
         PlacementProposal initial,
         Map<com.vmware.vcloud.placement.api.PlacementSubject, SubjectAssignment> currentAssignments,
         PlacementException.ErrorCode errorCodeForNoHubAssignment,
         ObjectFactory objectFactory) {
         // A null map fails fast here. The map must hold one entry per subject proposal, but that
         // is checked by assert only when assertions are enabled.
         Objects.requireNonNull(currentAssignments, "Current assignments must not be null");
         assert currentAssignments.size() == initial.getSubjectProposals().size();
         ProposedSolutionType assignments = objectFactory.createProposedSolutionType();
         // Iterates the map rather than the proposals, so output order follows the map. Subjects
         // are identified by their reservation URI string, which is the key
         // createAssignementsMapFromResponse matches on when the reply comes back.
         for (Map.Entry<com.vmware.vcloud.placement.api.PlacementSubject, SubjectAssignment> entry : currentAssignments.entrySet()) {
            SubjectHubAssignmentType assignmentType = objectFactory.createSubjectHubAssignmentType();
            SubjectAssignment assignment = entry.getValue();
            // A null assignment means no hub was found for the subject. Instead of a hub, the
            // entry carries a localizable message keyed by the error code name, with the solver
            // class name as origin. errorCodeForNoHubAssignment must therefore be non-null
            // whenever any map value is null.
            if (assignment == null) {
               assert errorCodeForNoHubAssignment != null;
               assignmentType.setSubjectId(entry.getKey().getReservationUri().toString());
               LocalizableMessageType message = objectFactory.createLocalizableMessageType();
               message.setMessageKey(errorCodeForNoHubAssignment.name());
               message.setOrigin(PlacementSolverImpl.class.getName());
               assignmentType.getMessage().add(message);
            } else {
               // A found assignment sends its hub URI plus storage data built from its fabric
               // data. That storage data is null, and so left unset, when no StorageFabric entry
               // can be mapped. The subject type is passed so the storage data can be tagged with
               // it.
               assignmentType.setSubjectId(entry.getKey().getReservationUri().toString());
               assignmentType.setHubUri(assignment.getHub().toString());
               PlacementSubjectType subjectType = entry.getKey().getType();
               assignmentType.setStorageAssignment(createStorageFabricDataType(assignment.getFabricData(), subjectType, objectFactory));
            }
            assignments.getSubjectHubAssignment().add(assignmentType);
         }
         return assignments;
      }

      private static SubjectProposalType createSubjectProposalTypeFromSubjectProposal(
         SubjectProposal subjectProposal,
         ObjectFactory objectFactory) {
         // Requirements are flattened through createRequirementsTypeList, so one internal VM
         // requirement can become several generated entries. The subject id is the reservation URI
         // string, which the rejected-hub entries and the proposed solution also use.
         SubjectProposalType subPropType = objectFactory.createSubjectProposalType();
         subPropType.getRequirement().addAll(createRequirementsTypeList(subjectProposal.getSubject(), objectFactory));
         subPropType.getRankData().addAll(createRankDataList(subjectProposal, objectFactory));
         subPropType.setRejectedHubs(createRejectedHubs(subjectProposal.getRejectedHubs(), subjectProposal, objectFactory));
         subPropType.setSubjectId(subjectProposal.getSubject().getReservationUri().toString());
         subPropType.setSubjectType(subjectProposal.getSubject().getType().name());
         subPropType.setExisting(subjectProposal.getSubject().isExistingSubject());
         // existingSubjectUri is filled only for existing subjects. The flag is read back from the
         // value just set, so new subjects leave the URI unset.
         if (subPropType.isExisting()) {
            subPropType.setExistingSubjectUri(subjectProposal.getSubject().getId().toString());
         }
         return subPropType;
      }

      private static List<SubjectProposalType.RankData> createRankDataList(
         SubjectProposal subjectProposal,
         ObjectFactory objectFactory) {
         // Produces one RankData per hub URI key in the subject's rank data. Each one carries all
         // HubRank entries for that hub, converted with the subject type so their storage data is
         // tagged correctly.
         List<SubjectProposalType.RankData> result = new ArrayList<SubjectProposalType.RankData>();
         for (Map.Entry<URI, List<HubRank>> entry : subjectProposal.getRankData().entrySet()) {
            SubjectProposalType.RankData rankData = objectFactory.createSubjectProposalTypeRankData();
            rankData.setHubUri(entry.getKey().toString());
            for (HubRank hubRank : entry.getValue()) {
               rankData.getHubRank().add(createHubRank(hubRank, subjectProposal.getSubject().getType(), objectFactory));
            }
            result.add(rankData);
         }
         return result;
      }

      private static SubjectProposalType.RankData.HubRank createHubRank(
         HubRank hubRank,
         PlacementSubjectType subjectType,
         ObjectFactory objectFactory) {
         // The empty metrics container is set first because the loop below appends to it through
         // getRankMetrics(). Preference is sent as its external identifier. Storage fabric data
         // may be null when nothing can be mapped.
         SubjectProposalType.RankData.HubRank result = objectFactory.createSubjectProposalTypeRankDataHubRank();
         result.setRankMetrics(objectFactory.createSubjectProposalTypeRankDataHubRankRankMetrics());
         for (ResourceRankMetric resourceRankMetrics : hubRank.getRankMetrics()) {
            result.getRankMetrics().getRankMetric().add(createRankMetric(resourceRankMetrics, objectFactory));
         }
         result.setDeploymentTime(hubRank.getDeploymentTime());
         result.setPreference(hubRank.getPreference().externalIdentifier());
         result.setStorageFabricData(createStorageFabricDataType(hubRank.getFabricData(), subjectType, objectFactory));
         return result;
      }

      /**
       * This method searches for the storage fabric data. It returns the created
       * {@link StorageFabricDataType} or null if no data was found or it could not be mapped.
       */
      private static StorageFabricDataType createStorageFabricDataType(
         Collection<FabricData> fabricDatas,
         PlacementSubjectType subjectType,
         ObjectFactory objectFactory) {
         // Returns the mapping of the first entry named StorageFabric, and later entries with that
         // name are ignored even when the first maps to null. A null collection or a null element
         // before the match fails with NullPointerException. Example: entries [OtherFabric,
         // StorageFabric A, StorageFabric B] yield the result for A alone.
         Objects.requireNonNull(fabricDatas, "Collection of FabricData should not be null");
         for (FabricData fabricData : fabricDatas) {
            Objects.requireNonNull(fabricData, "Fabric data should not be null");
            if ("StorageFabric".equals(fabricData.getFabricName())) {
               return createStorageFabricDataType(fabricData, subjectType, objectFactory);
            }
         }
         return null;
      }

      /**
       * Creates the generated storage fabric data, tagged with the kind of subject (virtual machine, gateway,
       * named disk, etc.) it refers to, so that the extension knows what the current Storage Fabric
       * Data belongs to. Returns null if the fabric data cannot be mapped.
       */
      private static StorageFabricDataType createStorageFabricDataType(
         FabricData fabricData,
         PlacementSubjectType subjectType,
         ObjectFactory objectFactory) {
         if (fabricData != null && "StorageFabric".equals(fabricData.getFabricName())) {
            StorageFabricDataType result = objectFactory.createStorageFabricDataType();
            boolean dataTypeCreated = false;
            // Null opaque data cannot be mapped, so no storage data is sent for this entry.
            if (fabricData.getOpaqueData() == null) {
               return null;
            } else if (fabricData.getOpaqueData() instanceof StoragePlacementResult) {
               StoragePlacementResult stgPlacementResult = (StoragePlacementResult) fabricData.getOpaqueData();
               // Branch order matters: the first matching instanceof wins, so a class that passes
               // more than one test is sent in the shape of the earlier branch. In this
               // initial-placement shape the home container may be a datastore or a storage pod,
               // and so may each disk container.
               if (stgPlacementResult instanceof VirtualMachineInitialPlacementResult) {
                  VirtualMachineInitialPlacementResult vmResult = (VirtualMachineInitialPlacementResult) stgPlacementResult;
                  StorageContainer vmHomeContainer = objectFactory.createStorageContainer();
                  vmHomeContainer.setValRef(getStorageContainerValRefUriAsString(vmResult.getVmHomePlacementResult()));
                  result.setStorageContainer(vmHomeContainer);
                  result.getVmDiskStorageContainer().addAll(createDiskStorageContainersForInitialPlacement(vmResult.getVmDiskPlacementResults(), objectFactory));
                  dataTypeCreated = true;
               } else if (stgPlacementResult instanceof VirtualMachinePlacementResult) {
                  // This shape holds datastores only: the home and each disk are written straight
                  // from their DatastoreVALRef URIs, with no pod check.
                  VirtualMachinePlacementResult vmResult = (VirtualMachinePlacementResult) stgPlacementResult;
                  StorageContainer vmHomeContainer = objectFactory.createStorageContainer();
                  vmHomeContainer.setValRef(vmResult.getDatastoreVALRef().toURI().toString());
                  result.setStorageContainer(vmHomeContainer);
                  result.getVmDiskStorageContainer().addAll(createDiskStorageContainersForDatastorePlacement(vmResult.getDiskDatastoreValRefs(), objectFactory));
                  dataTypeCreated = true;
               } else if (stgPlacementResult instanceof SimplePlacementResult) {
                  SimplePlacementResult simpleResult = (SimplePlacementResult) stgPlacementResult;
                  StorageContainer container = objectFactory.createStorageContainer();
                  container.setValRef(simpleResult.getDatastoreVALRef().toURI().toString());
                  result.setStorageContainer(container);
                  dataTypeCreated = true;
               } else if (stgPlacementResult instanceof StorageContainerPlacementResult) {
                  StorageContainer container = objectFactory.createStorageContainer();
                  container.setValRef(getStorageContainerValRefUriAsString(stgPlacementResult));
                  result.setStorageContainer(container);
                  dataTypeCreated = true;
               }
            }
            // The subject type name is attached only when a container was written. Any opaque type
            // not tested above leaves dataTypeCreated false and yields null, so the caller sends
            // no storage assignment.
            if (dataTypeCreated) {
               result.setSubjectType(subjectType.name());
               return result;
            } else {
               return null;
            }
         } else {
            return null;
         }
      }

      private static List<StorageFabricDataType.VmDiskStorageContainer> createDiskStorageContainersForInitialPlacement(
         Map<VmDiskRef, StoragePlacementResult> perDiskContainers,
         ObjectFactory objectFactory) {
         // Each disk is keyed by its external URI string, the form VmDiskRef.fromExternalURI
         // parses on the way back. The value goes through the pod-or-datastore helper, so disks of
         // one VM may mix both kinds.
         List<StorageFabricDataType.VmDiskStorageContainer> result = new ArrayList<>();
         for (Map.Entry<VmDiskRef, StoragePlacementResult> entry : perDiskContainers.entrySet()) {
            StorageFabricDataType.VmDiskStorageContainer diskContainer = objectFactory.createStorageFabricDataTypeVmDiskStorageContainer();
            diskContainer.setVmDiskRef(entry.getKey().toExternalURI().toString());
            diskContainer.setValRef(getStorageContainerValRefUriAsString(entry.getValue()));
            result.add(diskContainer);
         }
         return result;
      }

      private static List<StorageFabricDataType.VmDiskStorageContainer> createDiskStorageContainersForDatastorePlacement(
         Map<VmDiskRef, DatastoreVALRef> perDiskDatastore,
         ObjectFactory objectFactory) {
         // Same shape as the initial-placement variant, but each value is already a
         // DatastoreVALRef, so the helper that chooses between pod and datastore is not needed.
         List<StorageFabricDataType.VmDiskStorageContainer> result = new ArrayList<>();
         for (Map.Entry<VmDiskRef, DatastoreVALRef> entry : perDiskDatastore.entrySet()) {
            StorageFabricDataType.VmDiskStorageContainer diskContainer = objectFactory.createStorageFabricDataTypeVmDiskStorageContainer();
            diskContainer.setVmDiskRef(entry.getKey().toExternalURI().toString());
            diskContainer.setValRef(entry.getValue().toURI().toString());
            result.add(diskContainer);
         }
         return result;
      }

      private static String getStorageContainerValRefUriAsString(StoragePlacementResult placementResult) {
         // isStoragePodPlacement decides the cast. True requires a StorageContainerPlacementResult
         // and false a SimplePlacementResult; a result whose flag disagrees with its class fails
         // with ClassCastException.
         if (placementResult.isStoragePodPlacement()) {
            return ((StorageContainerPlacementResult) placementResult).getStoragePodVALRef().toURI().toString();
         } else {
            return ((SimplePlacementResult) placementResult).getDatastoreVALRef().toURI().toString();
         }
      }

      private static SubjectProposalType.RankData.HubRank.RankMetrics.RankMetric createRankMetric(
         ResourceRankMetric resourceRankMetrics,
         ObjectFactory objectFactory) {
         // Copies all five metric fields unchanged; no unit conversion or rounding happens here.
         SubjectProposalType.RankData.HubRank.RankMetrics.RankMetric result = objectFactory.createSubjectProposalTypeRankDataHubRankRankMetricsRankMetric();
         result.setName(resourceRankMetrics.getName());
         result.setReservedCapacity(resourceRankMetrics.getReservedCapacity());
         result.setTotalCapacity(resourceRankMetrics.getTotalCapacity());
         result.setExpectedCapacityConsumption(resourceRankMetrics.getExpectedCapacityConsumption());
         result.setUtilization(resourceRankMetrics.getUtilization());
         return result;
      }

      private static List<com.vmware.vcloud.extensibility.platform.RequirementType> createRequirementsTypeList(
         com.vmware.vcloud.placement.api.PlacementSubject subject,
         ObjectFactory objectFactory) {
         // Each internal requirement may expand into zero, one or several generated entries, so
         // results are appended with addAll. Example: a storage requirement for a VM with two
         // disks adds three entries, two VmDiskStorage and one VmStorage.
         List<com.vmware.vcloud.extensibility.platform.RequirementType> result = new ArrayList<com.vmware.vcloud.extensibility.platform.RequirementType>();
         List<Requirement<?>> requirements = subject.getRequirements();
         for (Requirement<?> requirement : requirements) {
            result.addAll(createRequirementType(requirement, objectFactory));
         }
         return result;
      }

      private static SubjectProposalType.RejectedHubs createRejectedHubs(
         List<RejectedHub> rejectedHubs,
         SubjectProposal subjectPoposal,
         ObjectFactory objectFactory) {
         // An empty rejected-hub list still produces a non-null, empty container. Each entry
         // repeats the subject's reservation URI string as its subject id.
         SubjectProposalType.RejectedHubs result = objectFactory.createSubjectProposalTypeRejectedHubs();
         for (RejectedHub rejectedHub : rejectedHubs) {
            SubjectProposalType.RejectedHubs.RejectedHub rejectedHubType = objectFactory.createSubjectProposalTypeRejectedHubsRejectedHub();
            rejectedHubType.setHubUri(rejectedHub.getHub().toString());
            rejectedHubType.setMessage(createHubRejectionMessage(rejectedHub.getRejectionMessage(), objectFactory));
            rejectedHubType.setSubjectId(subjectPoposal.getSubject().getReservationUri().toString());
            result.getRejectedHub().add(rejectedHubType);
         }
         return result;
      }

      private static LocalizableMessageType createHubRejectionMessage(
         LocalizableMessage message,
         ObjectFactory objectFactory) {
         // The origin is written as the canonical class name. Each message argument becomes a
         // string entry named after the argument's runtime class, holding its toString value, so
         // argument types survive only as names. The inbound side reads back the values alone.
         LocalizableMessageType result = objectFactory.createLocalizableMessageType();
         result.setMessageKey(message.getMessageKey());
         result.setOrigin(message.getOrigin().getCanonicalName());
         for (Object data : message.getData()) {
            StringDataType dataType = objectFactory.createStringDataType();
            dataType.setName(data.getClass().getName());
            dataType.setValue(data.toString());
            result.getData().add(dataType);
         }
         return result;
      }

      private static SubjectType createSubjectTypeBasedOnPlacementSubject(
         PlacementSubject ps,
         com.vmware.vcloud.extensibility.platform.ObjectFactory objectFactory) {
         // The generated id and type come from the internal subject, with the type sent as its
         // enum name.
         SubjectType subject = objectFactory.createSubjectType();
         subject.setId(ps.getId());
         subject.setType(ps.getType().name());

         // ExistingPlacementSubject is tested first, so a subject implementing both interfaces is
         // reported through that branch. Both branches send the identity URI and mark the subject
         // as existing.
         if (ps instanceof ExistingPlacementSubject) {
            subject.setExistingSubjectUri(((ExistingPlacementSubject) ps).getIdentity().toString());
            subject.setExisting(true);
         } else if (ps instanceof ExistingVmSubject) {
            subject.setExistingSubjectUri(((ExistingVmSubject) ps).getIdentity().toString());
            subject.setExisting(true);
         }

         // Requirements are flattened the same way as for proposals, so per-disk VM requirements
         // appear as several entries.
         List<Requirement<?>> requirements = ps.getRequirement();
         for (Requirement<?> requirement : requirements) {
            subject.getRequirement().addAll(createRequirementType(requirement, objectFactory));
         }
         return subject;
      }

      private static List<com.vmware.vcloud.extensibility.platform.RequirementType> createRequirementType(
         Requirement<?> requirement,
         com.vmware.vcloud.extensibility.platform.ObjectFactory objectFactory) {
         // A null type string tells the three-argument overload to derive the type from the
         // requirement itself.
         return createRequirementType(requirement, null, objectFactory);
      }

      private static List<com.vmware.vcloud.extensibility.platform.RequirementType> createRequirementType(
         Requirement<?> requirement,
         String typeOfRequirement,
         com.vmware.vcloud.extensibility.platform.ObjectFactory objectFactory) {
         // Composite VM requirements recurse into their parts with an explicit type identifier,
         // because a part's own type cannot say whether it belongs to a disk or to the VM home.
         // Only top-level calls reach getRequirementType.
         if (typeOfRequirement == null) {
            typeOfRequirement = getRequirementType(requirement);
         }
         List<com.vmware.vcloud.extensibility.platform.RequirementType> requirements = new ArrayList<com.vmware.vcloud.extensibility.platform.RequirementType>();
         // Per-disk IOPS: each disk's IopsCapacityRequirement becomes one VmDiskIops entry, plus
         // an extra vmDiskRef string entry holding the disk's external URI. No VM-level entry is
         // written. The recursive call for an IopsCapacityRequirement returns exactly one element,
         // so only the first is taken.
         if (requirement instanceof VirtualMachineIopsCapacityRequirement) {
            Map<VmDiskRef, IopsCapacityRequirement> perDiskIops = ((VirtualMachineIopsCapacityRequirement) requirement).getPerDiskIopsCapacityRequirements();
            for (Map.Entry<VmDiskRef, IopsCapacityRequirement> entry : perDiskIops.entrySet()) {
               List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes = createRequirementType(entry.getValue(),
                                                                              RequirementType.VmDiskIops.externalIdentifier(), objectFactory);
               com.vmware.vcloud.extensibility.platform.RequirementType reqType = requirementTypes.iterator().next();
               StringDataType diskKey = objectFactory.createStringDataType();
               diskKey.setName(VM_DISK_REF);
               diskKey.setValue(entry.getKey().toExternalURI().toString());
               reqType.getData().add(diskKey); // set the diskKey on the data of the requirement
               requirements.add(reqType); // add this requirement to all requirements
            }
            return requirements;
         } else if (requirement instanceof VirtualMachineStorageCapacityRequirement) {
            // Per-disk storage: each disk's ProfileRequirement becomes a VmDiskStorage entry
            // tagged with vmDiskRef, and the VM home requirement becomes one untagged VmStorage
            // entry. The home requirement must be non-null, because a null one matches no branch
            // and ends in IllegalArgumentException.
            Map<VmDiskRef, ProfileRequirement> perDiskProfile = ((VirtualMachineStorageCapacityRequirement) requirement).getDiskStorageCapacityRequirements();
            for (Map.Entry<VmDiskRef, ProfileRequirement> entry : perDiskProfile.entrySet()) {
               List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes = createRequirementType(entry.getValue(),
                                                                              RequirementType.VmDiskStorage.externalIdentifier(), objectFactory);
               com.vmware.vcloud.extensibility.platform.RequirementType reqType = requirementTypes.iterator().next();
               StringDataType diskKey = objectFactory.createStringDataType();
               diskKey.setName(VM_DISK_REF);
               diskKey.setValue(entry.getKey().toExternalURI().toString());
               reqType.getData().add(diskKey); // set the diskKey on the data of the requirement
               requirements.add(reqType); // add this requirement to all requirements
            }
            // The VM home entry is appended after all disk entries. The inbound side tells the two
            // apart by type identifier, not by position.
            List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes = createRequirementType(((VirtualMachineStorageCapacityRequirement) requirement).getVmHomeCapacityRequirement(),
                                                                           RequirementType.VmStorage.externalIdentifier(), objectFactory);
            requirements.addAll(requirementTypes);
            return requirements;
         } else if (requirement instanceof VirtualMachineDatastoreAffinityRequirement) {
            // Per-disk datastore affinity is tagged the same way as the other per-disk cases. The
            // VM home affinity is optional here: a null one simply writes no VmDatastoreAffinity
            // entry.
            Map<VmDiskRef, DatastoreAffinityRequirement> perDiskDatastore = ((VirtualMachineDatastoreAffinityRequirement) requirement).getDiskDatastoreRequirements();
            for (Map.Entry<VmDiskRef, DatastoreAffinityRequirement> entry : perDiskDatastore.entrySet()) {
               List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes = createRequirementType(entry.getValue(),
                                                                              RequirementType.VmDiskDatastoreAffinity.externalIdentifier(), objectFactory);
               assert requirementTypes.size() == 1;
               com.vmware.vcloud.extensibility.platform.RequirementType reqType = requirementTypes.iterator().next();
               StringDataType diskKey = objectFactory.createStringDataType();
               diskKey.setName(VM_DISK_REF);
               diskKey.setValue(entry.getKey().toExternalURI().toString());
               reqType.getData().add(diskKey); // set the diskKey on the data of the requirement
               requirements.add(reqType); // add this requirement to all requirements
            }
            if (((VirtualMachineDatastoreAffinityRequirement) requirement).getVmHomeDatastoreRequirement() != null) {
               List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes = createRequirementType(((VirtualMachineDatastoreAffinityRequirement) requirement).getVmHomeDatastoreRequirement(),
                                                                              RequirementType.VmDatastoreAffinity.externalIdentifier(), objectFactory);
               requirements.addAll(requirementTypes);
            }
            return requirements;
         } else if (requirement instanceof IopsCapacityRequirement) {
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            LongDataType iops = objectFactory.createLongDataType();
            iops.setName(IOPS_NAME);
            iops.setValue(((IopsCapacityRequirement) requirement).getValue());
            requirementType.getData().add(iops);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof ProfileRequirement) {
            // A profile entry carries three data items: isThinProvisioned, the profile name and
            // capacityRequiredMb. Inbound, createProfileRequirement needs the profile name and the
            // capacity in every entry but treats isThinProvisioned as optional.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            LongDataType value = objectFactory.createLongDataType();
            value.setName(STORAGE_NAME);
            value.setValue(((ProfileRequirement) requirement).getValue());
            StringDataType profile = objectFactory.createStringDataType();
            profile.setName(PROFILE_NAME);
            profile.setValue(((ProfileRequirement) requirement).getName());
            BooleanDataType isThinProvisioned = objectFactory.createBooleanDataType();
            isThinProvisioned.setName(IS_THIN_PROV_NAME);
            isThinProvisioned.setValue(((ProfileRequirement) requirement).isThinProvisioned());
            requirementType.getData().add(isThinProvisioned);
            requirementType.getData().add(profile);
            requirementType.getData().add(value);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof DatastoreAffinityRequirement) {
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringArrayDataType datastores = objectFactory.createStringArrayDataType();
            datastores.setName(AFFINITY_OBJECT_NAME);
            DatastoreAffinityRequirement dsAffReq = (DatastoreAffinityRequirement) requirement;
            for (URI dsUri : dsAffReq.getValue()) {
               datastores.getValues().add(dsUri.toString());
            }
            requirementType.getData().add(datastores);
            StringDataType affinity = objectFactory.createStringDataType();
            affinity.setName(AFFINITY_NAME);
            affinity.setValue(dsAffReq.getAffinityType().name());
            requirementType.getData().add(affinity);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof CapacityRequirement) {
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            LongDataType capacity = objectFactory.createLongDataType();
            capacity.setName(requirement.getType().externalDataName());
            capacity.setValue(((CapacityRequirement) requirement).getValue());
            requirementType.getData().add(capacity);
            BooleanDataType isMandatory = objectFactory.createBooleanDataType();
            isMandatory.setName(IS_MANDATORY_NAME);
            isMandatory.setValue(((CapacityRequirement) requirement).isMandatory());
            requirementType.getData().add(isMandatory);
            BooleanDataType checkHostMinCap = objectFactory.createBooleanDataType();
            checkHostMinCap.setName(CHECK_MIN_HOST_CAP_NAME);
            checkHostMinCap.setValue(((CapacityRequirement) requirement).checkMinHostCapacity());
            requirementType.getData().add(checkHostMinCap);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof HardwareVersionRequirement) {
            // The hardware version is sent as a plain string under hwVersion, the name
            // createHardwareVersionRequirement reads back.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringDataType version = objectFactory.createStringDataType();
            version.setName(HW_VERSION_NAME);
            version.setValue(((HardwareVersionRequirement) requirement).getValue());
            requirementType.getData().add(version);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof HubVMotionDomainRequirement) {
            // The hub URI of this requirement is sent as a string under the entry name currentHub.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringDataType vmotionHub = objectFactory.createStringDataType();
            vmotionHub.setName(VMOTION_DOMAIN_NAME);
            vmotionHub.setValue(((HubVMotionDomainRequirement) requirement).getValue().toString());
            requirementType.getData().add(vmotionHub);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof NetworkRequirement) {
            // The entry name depends on the type: networkPool for NetworkPool and network
            // otherwise, chosen by the shared helper the inbound side also uses. The mandatory
            // flag is always sent; on the way back a missing flag reads as false.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringDataType network = objectFactory.createStringDataType();
            network.setName(getNetworkRequirementValueName(requirement.getType()));
            network.setValue(((NetworkRequirement) requirement).getValue().toString());
            requirementType.getData().add(network);
            BooleanDataType isMandatory = objectFactory.createBooleanDataType();
            isMandatory.setName(IS_MANDATORY_NAME);
            isMandatory.setValue(((NetworkRequirement) requirement).isMandatory());
            requirementType.getData().add(isMandatory);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof PlacementHubRequirement) {
            // Hub affinity has the same shape as datastore affinity: a string array under
            // affinityObject plus an affinity enum name, which createPlacementHubRequirements
            // reads back.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringArrayDataType hubList = objectFactory.createStringArrayDataType();
            hubList.setName(AFFINITY_OBJECT_NAME);
            PlacementHubRequirement placementHubReq = (PlacementHubRequirement) requirement;
            for (URI uri : placementHubReq.getValue()) {
               hubList.getValues().add(uri.toString());
            }
            requirementType.getData().add(hubList);
            StringDataType affinity = objectFactory.createStringDataType();
            affinity.setName(AFFINITY_NAME);
            affinity.setValue(placementHubReq.getAffinityType().name());
            requirementType.getData().add(affinity);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof VirtualMachineStorageAffinityRequirement) {
            // Storage affinity to another VM sends a single URI string rather than an array. The
            // inbound reader for this type expects a StringDataType under affinityObject.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringDataType vm = objectFactory.createStringDataType();
            vm.setName(AFFINITY_OBJECT_NAME);
            vm.setValue(((VirtualMachineStorageAffinityRequirement) requirement).getValue().toString());
            requirementType.getData().add(vm);
            StringDataType affinity = objectFactory.createStringDataType();
            affinity.setName(AFFINITY_NAME);
            affinity.setValue(((VirtualMachineStorageAffinityRequirement) requirement).getAffinityType().name());
            requirementType.getData().add(affinity);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof VirtualMachineComputeAffinityRequirement) {
            // Compute affinity is packed into one VmAffinityDataType named affinityRule, holding
            // one value per VM URI together with its affinity type name.
            VmAffinityDataType dataType = objectFactory.createVmAffinityDataType();
            dataType.setName(AFFINITY_RULE_NAME);
            for (Map.Entry<URI, AffinityType> entry : ((VirtualMachineComputeAffinityRequirement) requirement).getValue().entrySet()) {
               VmAffinityDataType.Value value = objectFactory.createVmAffinityDataTypeValue();
               value.setAffinityType(entry.getValue().name());
               value.setVm(entry.getKey().toString());
               dataType.getValue().add(value);
            }
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            requirementType.getData().add(dataType);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof VirtualMachineFastProvisioningRequirement) {
            // The source VM URI for fast provisioning is sent as a string under sourceVm.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            StringDataType vm = objectFactory.createStringDataType();
            vm.setName(FAST_PROVISIONING_NAME);
            vm.setValue(((VirtualMachineFastProvisioningRequirement) requirement).getValue().toString());
            requirementType.getData().add(vm);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof FpVmWithNamedDiskRequirement) {
            // fpVm carries this requirement's boolean value unchanged.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            BooleanDataType isfpEnabled = objectFactory.createBooleanDataType();
            isfpEnabled.setName(FP_VM_NAME);
            isfpEnabled.setValue(((FpVmWithNamedDiskRequirement) requirement).getValue());
            requirementType.getData().add(isfpEnabled);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof VrpRequirement) {
            // VRP requirements are sent marked as locked, with the VRP URI as a string under
            // virtualResourcePoolId.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            requirementType.setLocked(true);
            StringDataType vrp = objectFactory.createStringDataType();
            vrp.setName(VRP_NAME);
            vrp.setValue(((VrpRequirement) requirement).getValue().toString());
            requirementType.getData().add(vrp);
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof ExternalRequirement) {
            // External requirements already hold a generated object, which is sent as it is.
            // Because the inbound default branch wraps unknown types in ExternalRequirement, such
            // types return to the extension in the form it sent them.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = ((ExternalRequirement) requirement).getExternalRequirement();
            return Collections.singletonList(requirementType);
         } else if (requirement instanceof DatastoreFilterRequirement) {
            // Datastore filter requirements contribute no entries, so the extension never sees
            // them.
            return Collections.emptyList();
         } else if (requirement instanceof HostSelectionRequirement) {
            // Host selection is sent marked as locked, with the host value as a string under host.
            com.vmware.vcloud.extensibility.platform.RequirementType requirementType = objectFactory.createRequirementType();
            requirementType.setType(typeOfRequirement);
            requirementType.setLocked(true);
            StringDataType hostSelection = objectFactory.createStringDataType();
            hostSelection.setName(HOST_SELECTION);
            hostSelection.setValue(((HostSelectionRequirement) requirement).getValue().toString());
            requirementType.getData().add(hostSelection);
            return Collections.singletonList(requirementType);
         } else {
            // Any requirement class not tested above ends here, and so does a null requirement. A
            // new requirement class therefore needs a branch here and a matching case on the
            // inbound side.
            throw new IllegalArgumentException(requirement + " is not a mapped requirement.");
         }
      }

      private static String getRequirementType(Requirement<?> requirement) {
         // Uses the type's external identifier, the same string the inbound side passes to
         // RequirementType.fromExternalIdentifier when regrouping entries.
         return requirement.getType().externalIdentifier();
      }
   }

   /**
    * Class with utility methods that convert from generated to internal classes.
    */
   public static class GeneratedToInternalMapping {
      /**
       * Creates a set of {@link PlacementSubject}s that are MODIFIED versions of {@link PlacementSubject}s
       * @param initialPlacementSubjects
       *    Subjects to be placed
       * @param response
       *    response of extension wiht modified  subjects, must not be null
       * @return
       *    The set of modified {@link PlacementSubject}s modeled according to the subjects of the response
       * @throws InvalidRequirementModificationByExtensionException
       *    if the requirements of the response's subjects are invalid
       */
      public static Set<PlacementSubject> createPlacementSubjectsBasedOnResponse(Set<PlacementSubject> initialPlacementSubjects,
                                                                                 Requirements response) throws InvalidRequirementModificationByExtensionException {
         // Both the response and its subject list must be non-null. Subjects are matched to
         // initial ones by id. The toMap collector throws IllegalStateException if two initial
         // subjects share an id, and every response id must name an initial subject.
         Objects.requireNonNull(response, "response");
         Objects.requireNonNull(response.getSubject(), "response.subject");

         // One error list is shared across all subjects. Each subject's conversion throws as soon
         // as the list is non-empty, so the first subject with a problem stops the whole
         // conversion.
         List<String> errors = new ArrayList<>();
         Map<String, PlacementSubject> idToSubjectMap = initialPlacementSubjects.stream().collect(Collectors.toMap(PlacementSubject::getId,
                                                                                                                   (s) -> s));
         // A HashSet is returned, so the subject order of the response is not kept.
         Set<PlacementSubject> subjects = new HashSet<>();
         for (SubjectType subject : response.getSubject()) {
            subjects.add(createPlacementSubjectFromSubjectType(subject, errors, idToSubjectMap.get(subject.getId())));
         }
         return subjects;
      }

      /**
       * Creates a new {@link PlacementSubject} modeled according to the passed subject
       * and the initial subject.
       *
       * @param subject
       *    Subject returned by extension
       * @param errors
       *    Errors that have occurred so far
       * @param initialSubject
       *    Initial subject that was tasked to the extension.
       * @return
       *    A brand new PlacementSubject representing the passed subject and the initial subject.
       * @throws InvalidRequirementModificationByExtensionException
       *    If the errors are not empty
       */
      public static PlacementSubject createPlacementSubjectFromSubjectType(SubjectType subject,
                                                                           List<String> errors, PlacementSubject initialSubject) {
         // Requirements come entirely from the response, so anything the extension dropped is
         // gone. Type, id and identity come from the initial subject, which must be non-null, so
         // the extension cannot change them. logErrors always throws, so construction below is
         // reached only with an empty error list.
         List<Requirement<?>> requirements = computeRequirements(subject, errors);
         if (!errors.isEmpty()) {
            logErrors(errors, subject.toString());
         }
         // The existing flag is read from the response, while the cast depends on the initial
         // subject's type. A VirtualMachine subject must be an ExistingVmSubject and any other
         // type an ExistingPlacementSubject; otherwise the cast fails with ClassCastException.
         if (subject.isExisting()) {
            switch (initialSubject.getType()) {
               case VirtualMachine:
                  return new ExistingVmSubjectData(((ExistingVmSubject) initialSubject).getIdentity(),
                                                   initialSubject.getId(),
                                                   requirements);
               default:
                  return new ExistingPlacementSubjectData(initialSubject.getType(),
                                                          ((ExistingPlacementSubject) initialSubject).getIdentity(),
                                                          initialSubject.getId(),
                                                          requirements);
            }
         } else {
            return new PlacementSubjectData(initialSubject.getType(), initialSubject.getId(), requirements);
         }
      }

      private static void logErrors(List<String> errors, String subject) {
         // Each error gets its own newline-prefixed line, so three errors give a three-line list
         // after the header. The thrown exception carries the subject text and the joined errors
         // as message arguments.
         StringBuilder allErrors = new StringBuilder();
         for (String error : errors) {
            allErrors.append("\n" + error);
         }
         logger.error("Errors encountered while validating requirements:" + allErrors);
         throw new InvalidRequirementModificationByExtensionException(MessageId.REQUIREMENT_GATHERING_COMPUTATION_ERROR,
                                                                      new Object[] {subject, allErrors});
      }

      /**
       * Creates a map from each subject of the initial proposal to the assignment the extension returned for it.
       *
       * @param initalProposal
       *          Proposal that was passed to extension
       * @param proposalType
       *          Response of extension. Must not be null.
       * @throws IllegalStateException
       *          if an assignment refers to a subject that is not part of the initial proposal.
       * @throws NoPlacementSolutionFromExtensionException
       *          if an assignment has no hub.
       */
      public static Map<com.vmware.vcloud.placement.api.PlacementSubject, SubjectAssignment> createAssignementsMapFromResponse(
         PlacementProposal initalProposal,
         PlacementProposalType proposalType) {
         // Both inputs must be non-null. Initial proposals are keyed by reservation URI string,
         // the same id written into each outbound assignment. toMap throws IllegalStateException
         // if two proposals share one.
         Objects.requireNonNull(initalProposal, "InitialProposal");
         Objects.requireNonNull(proposalType, "proposalType");

         HashMap<com.vmware.vcloud.placement.api.PlacementSubject, SubjectAssignment> result = new HashMap<>();

         Map<String, SubjectProposal> idToProposalMap = initalProposal.getSubjectProposals().stream().collect(Collectors.toMap((sp) -> sp.getSubject()
                                                                                                                                       .getReservationUri()
                                                                                                                                       .toString(),
                                                                                                                              (sp) -> sp));
         // Only subjects present in the response get an entry, so the map can hold fewer subjects
         // than the proposal. A repeated subject id overwrites its earlier entry.
         for (SubjectHubAssignmentType assignmentType : proposalType.getProposedSolution().getSubjectHubAssignment()) {
            SubjectProposal subProp = idToProposalMap.get(assignmentType.getSubjectId());
            if (subProp == null) {
               throw new IllegalStateException("Subject: " + assignmentType.getSubjectId() + " doesn't exist in list of initial subjects");
            }

            // Must run before URI.create. A missing hub then throws
            // NoPlacementSolutionFromExtensionException carrying the extension's messages, instead
            // of failing on a null string.
            ensureAssignmentPresentAndLogMessage(assignmentType, subProp);
            URI hubUri = URI.create(assignmentType.getHubUri());
            // The fabric list stays empty when the extension sent no storage assignment. Otherwise
            // it holds one StorageFabric entry rebuilt from the returned containers.
            List<FabricData> fabricDatas = new ArrayList<>();
            if (assignmentType.getStorageAssignment() != null) {
               fabricDatas.add(createFabricData(assignmentType.getStorageAssignment()));
            }

            // The key is the initial proposal's subject object, so callers look up results with
            // the same instances they sent out.
            result.put(subProp.getSubject(),
                       new com.vmware.vcloud.placement.api.SubjectAssignmentData(subProp.getSubject().getId(), subProp.getSubject().getReservationUri(), hubUri, fabricDatas));
         }
         return result;
      }

      private static void ensureAssignmentPresentAndLogMessage(SubjectHubAssignmentType assignmentType, SubjectProposal subProp) {
         // A null hub is a failure. The extension's messages are converted, or a single fixed
         // fallback message is used when it sent none, and the thrown exception carries them
         // together with the subject proposal. When a hub is present, any messages are only logged
         // at debug level.
         List<LocalizableMessageType> messages = assignmentType.getMessage();
         if (assignmentType.getHubUri() == null) {
            List<LocalizableMessage> localMessages;
            if (CollectionUtils.isEmpty(messages)) {
               localMessages = Collections
                                             .singletonList(new LocalizableMessage(CalculatePlacementSolutionExtensionPointActivity.class,
                                                                                   "No message sent by extension.",
                                                                                   new Object[] {}));
            } else {
               localMessages = createLocalizableMessageFromLocalizableMessageType(messages);
            }
            throw new NoPlacementSolutionFromExtensionException(localMessages, subProp);
         } else if (!CollectionUtils.isEmpty(messages)) {
            logger.debug("Message from extension (within assignment) for subject {0}: {1} ",
                         subProp.getSubject().getId(), createLocalizableMessageFromLocalizableMessageType(messages));
         }
      }

      private static List<LocalizableMessage> createLocalizableMessageFromLocalizableMessageType(List<LocalizableMessageType> messages) {
         List<LocalizableMessage> localizableMessages = new ArrayList<>(messages.size());
         for (LocalizableMessageType message : messages) {
            // The origin defaults to the extension point activity class. It is replaced by the
            // named class only when that name loads, so a null origin or an unknown class name
            // keeps the default.
            Class<?> origin = CalculatePlacementSolutionExtensionPointActivity.class;
            try {
               if (message.getOrigin() != null) {
                  origin = Class.forName(message.getOrigin());
               }
            } catch (ClassNotFoundException e) {
               origin = CalculatePlacementSolutionExtensionPointActivity.class;
            }

            // Only data values are kept and their names and types are dropped, so every argument
            // comes back as a string.
            List<String> dataList = message
                                           .getData()
                                           .stream()
                                           .map((d) -> d.getValue())
                                           .collect(Collectors.toList());
            localizableMessages.add(new LocalizableMessage(origin, message.getMessageKey(),
                                                           dataList));
         }
         return localizableMessages;
      }

      private static StoragePlacementResult createStoragePlacementResultBasedOnValRefType(
         String containerValRefUriAsString) {
         // The reference kind decides the result: a datastore becomes a simple result, and
         // anything else is cast to a storage pod reference. A reference of any third kind fails
         // with ClassCastException.
         if (isDatastore(containerValRefUriAsString)) {
            DatastoreVALRef ds = (DatastoreVALRef) VALRef.fromURI(URI.create(containerValRefUriAsString));
            return new SimplePlacementResultData(ds);
         } else {
            StoragePodVALRef spod = (StoragePodVALRef) VALRef.fromURI(URI.create(containerValRefUriAsString));
            return new StorageContainerPlacementResultData(spod);
         }
      }

      private static VirtualMachineInitialPlacementResult createVmInitialPlacementResult(StorageFabricDataType stgData) {
         // Rebuilds the initial-placement shape, deciding separately for the home and for each
         // disk whether it is a datastore or a pod. Disks are keyed by the VmDiskRef parsed from
         // the external URI, and a repeated disk ref keeps the last container.
         StoragePlacementResult vmPlacement = createStoragePlacementResultBasedOnValRefType(stgData.getStorageContainer().getValRef());
         Map<VmDiskRef, StoragePlacementResult> perDiskPlacement = new HashMap<>();
         for (StorageFabricDataType.VmDiskStorageContainer diskContainer : stgData.getVmDiskStorageContainer()) {
            VmDiskRef diskRef = VmDiskRef.fromExternalURI(URI.create(diskContainer.getVmDiskRef()));
            StoragePlacementResult diskPlacement = createStoragePlacementResultBasedOnValRefType(diskContainer.getValRef());
            perDiskPlacement.put(diskRef, diskPlacement);
         }
         return new VirtualMachineInitialPlacementResultData(vmPlacement, perDiskPlacement);
      }

      private static VirtualMachinePlacementResult createVmPlacementResult(StorageFabricDataType stgData) {
         // Called only when createFabricData found datastores everywhere, which is why every cast
         // here can target DatastoreVALRef.
         DatastoreVALRef vmStg = (DatastoreVALRef) VALRef.fromURI(URI.create(stgData.getStorageContainer().getValRef()));
         Map<VmDiskRef, DatastoreVALRef> perDiskDatastore = new HashMap<>();
         for (StorageFabricDataType.VmDiskStorageContainer diskContainer : stgData.getVmDiskStorageContainer()) {
            VmDiskRef diskRef = VmDiskRef.fromExternalURI(URI.create(diskContainer.getVmDiskRef()));
            DatastoreVALRef diskStg =
                                    (DatastoreVALRef) VALRef.fromURI(URI.create(diskContainer.getValRef()));
            perDiskDatastore.put(diskRef, diskStg);
         }
         return new VirtualMachinePlacementResultData(vmStg, perDiskDatastore);
      }

      /**
       * Picks the result class. VM subjects get VirtualMachinePlacementResult when the home and
       * all disks are datastores, and VirtualMachineInitialPlacementResult otherwise. Other
       * subjects get a storage container result for a pod, or a per-type datastore result. For a
       * datastore on any other subject type, the fabric carries null opaque data.
       */
      private static FabricData createFabricData(StorageFabricDataType stgData) {
         // get type of subject
         String subjectType = stgData.getSubjectType();
         // Whether the placement uses datastores only is settled before the subject type is
         // examined. Example: a VM with a datastore home and one disk on a storage pod is not
         // datastore-only, so it gets VirtualMachineInitialPlacementResult.
         boolean isDatastorePlacement = containsOnlyDatastores(stgData);
         Object opaqueData = null;
         if (PlacementSubjectType.VirtualMachine.name().equals(subjectType)) {
            if (isDatastorePlacement) {
               opaqueData = createVmPlacementResult(stgData);
            } else {
               opaqueData = createVmInitialPlacementResult(stgData);
            }
         } else if (!isDatastorePlacement) {
            // container level
            StoragePodVALRef container = (StoragePodVALRef) VALRef.fromURI(URI.create(stgData.getStorageContainer().getValRef()));
            // For non-VM subjects, a container that is not a datastore is read as a storage pod
            // whatever the subject type.
            opaqueData = new StorageContainerPlacementResultData(container);
         } else if (PlacementSubjectType.Gateway.name().equals(subjectType)) {
            DatastoreVALRef datastore =
                                      (DatastoreVALRef) VALRef.fromURI(URI.create(stgData.getStorageContainer().getValRef()));
            opaqueData = new GatewayPlacementResultData(datastore);
         } else if (PlacementSubjectType.NamedDisk.name().equals(subjectType)) {
            DatastoreVALRef datastore =
                                      (DatastoreVALRef) VALRef.fromURI(URI.create(stgData.getStorageContainer().getValRef()));
            opaqueData = new IndependentDiskPlacementResultData(datastore);
         } else if (PlacementSubjectType.Media.name().equals(subjectType)) {
            DatastoreVALRef datastore =
                                      (DatastoreVALRef) VALRef.fromURI(URI.create(stgData.getStorageContainer().getValRef()));
            opaqueData = new MediaPlacementResultData(datastore);
         }
         // opaqueData is still null for a datastore container whose subject type is none of
         // VirtualMachine, Gateway, NamedDisk or Media. The cast to Serializable passes null
         // through.
         return new FabricDataImpl("StorageFabric", (Serializable) opaqueData);
      }

      private static boolean isDatastore(String containerValRefUriAsString) {
         // Parses the string on every call. A malformed URI makes URI.create throw
         // IllegalArgumentException.
         VALRef valRef = VALRef.fromURI(URI.create(containerValRefUriAsString));
         return valRef.getType().equals(ValRefType.DATASTORE);
      }

      private static boolean containsOnlyDatastores(StorageFabricDataType stgData) {
         // The home container is checked first, then every disk container.
         if (!isDatastore(stgData.getStorageContainer().getValRef())) {
            return false;
         }
         return containsOnlyDatastores(stgData.getVmDiskStorageContainer());
      }

      private static boolean containsOnlyDatastores(List<StorageFabricDataType.VmDiskStorageContainer> diskContainers) {
         // A missing or empty disk list counts as datastore-only, so a single datastore container
         // with no disks is a datastore placement.
         if (diskContainers == null || diskContainers.isEmpty()) {
            return true;
         }
         for (StorageFabricDataType.VmDiskStorageContainer container : diskContainers) {
            if (!isDatastore(container.getValRef())) {
               return false;
            }
         }
         return true;
      }

      private static List<Requirement<?>> computeRequirements(SubjectType subject, List<String> errors) {
         // Entries are grouped by their type string and each group is converted on its own, so two
         // entries of one type are merged or rejected by that type's rule. Storage, IOPS and
         // datastore affinity entries for VM home and disks are only range-checked or skipped in
         // the switch, then assembled below into composite requirements. Group order is not
         // guaranteed, so output order need not match input order.
         List<Requirement<?>> result = new ArrayList<>();
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> mapOfReqTypeToReq =
            createMapOfRequirementTypeToRequirements(subject.getRequirement());

         for (Map.Entry<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> entry : mapOfReqTypeToReq.entrySet()) {
            RequirementType typeOfRequirement = RequirementType.fromExternalIdentifier(entry.getKey());
            result.addAll(createRequirementsFromRequirementTypes(entry.getValue(), typeOfRequirement, errors));
         }

         // Added only when a VmStorage entry exists; disk entries alone give null here.
         Requirement<?> stgReq = createVirtualMachineStorageCapacityRequirement(mapOfReqTypeToReq, errors);
         if (stgReq != null) {
            result.add(stgReq);
         }

         // Added only when at least one VmDiskIops entry was found.
         Requirement<?> iopsReq = createVirtualMachineIopCapacityRequirement(mapOfReqTypeToReq, errors);
         if (iopsReq != null) {
            result.add(iopsReq);
         }

         // When the response had neither VM-home nor disk affinity entries, the result holds a
         // null home requirement and an empty disk map.
         VirtualMachineDatastoreAffinityRequirement requirement =
                                                                createVirtualMachineDatastoreAffinityRequirements(mapOfReqTypeToReq, errors);
         if (requirement != null) {
            result.add(requirement);
         }

         return result;
      }

      public static List<Requirement<?>> createRequirementsFromRequirementTypes(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
                                                                                RequirementType typeOfRequirement,
                                                                                List<String> errors) {
         // The switch decides how a group of same-type entries is merged. Capacity, profile and
         // IOPS types sum their values into one requirement, single-entry types record an error if
         // more than one arrives, and list types yield one requirement per entry. Types without a
         // case are kept unchanged as external requirements.
         List<Requirement<?>> result = new ArrayList<>();
         switch (typeOfRequirement) {
            case CpuMHzConfig:
            case CpuMHzMin:
            case CpuMHzLimit:
            case MemoryMBConfig:
            case MemoryMBLimit:
            case MemoryMBMin:
            case NumCpu:
               // Example: two CpuMHzMin entries of 500 and 700 become one CapacityRequirement of
               // 1200, provided their flags agree.
               result.add(createCapacityRequirement(requirementTypes, typeOfRequirement, errors));
               break;
            case StorageTier:
               // StorageTier entries are merged by the profile rules into one ProfileRequirement.
               result.add(createProfileRequirement(requirementTypes, errors));
               break;
            case Iops:
               result.add(createIopsCapacityRequirement(requirementTypes, errors));
               break;
            case FastProvisioned:
               result.addAll(createFastProvisioningRequirements(requirementTypes, errors));
               break;
            case HardwareVersion:
               result.add(createHardwareVersionRequirement(requirementTypes, errors));
               break;
            case HubVMotionDomain:
               result.addAll(createHubVMotionDomainRequirement(requirementTypes, errors));
               break;
            case Network:
            case NetworkPool:
               result.addAll(createNetworkRequirements(requirementTypes, typeOfRequirement, errors));
               break;
            case DatastoreAffinity:
               result.addAll(createDatastoreAffinityRequirements(requirementTypes, errors));
               break;
            case ResourcePoolAffinity:
               result.addAll(createPlacementHubRequirements(requirementTypes, typeOfRequirement, errors));
               break;
            case VirtualMachineStorageAffinity:
               result.addAll(createVirtualMachineStorageAffinityRequirements(requirementTypes, errors));
               break;
            case VirtualMachineComputeAffinity:
               result.addAll(createVirtualMachineComputeAffinityRequirements(requirementTypes, errors));
               break;
            case VrpId:
               result.addAll(createVrpRequirements(requirementTypes, errors));
               break;
            case VmDiskStorage:
            case VmDiskIops:
            case VmStorage:
               // VM and disk storage entries and disk IOPS entries are only range-checked here.
               // computeRequirements builds their composite requirements from the same groups
               // afterwards.
               validateLongData(requirementTypes, errors);
               break;
            case VmDatastoreAffinity:
            case VmDiskDatastoreAffinity:
               // these are handled separately in computeRequirements
               break;
            case HostSelectionRequired:
               // Built from the type alone; the entry's data, including the host value, is not
               // read here.
               result.add(new HostSelectionRequirementData(RequirementType.HostSelectionRequired));
               break;
            default:
               result.addAll(createExternalRequirement(requirementTypes));
               break;
         }
         return result;
      }

      /**
       * Builds a VirtualMachineStorageCapacityRequirement from the VM home storage requirements and the
       * per-disk storage requirements of the subject.
       * @param mapOfReqTypeToReq
       *    Requirements of the subject to model potential requirements from
       * @param errors
       *    System-wide errors state, null-values are translated to error states and errors are automatically added to the errors
       * @return
       *    the created {@link VirtualMachineStorageCapacityRequirement} or null if there is no VM storage requirement
       */
      private static Requirement<?> createVirtualMachineStorageCapacityRequirement(Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> mapOfReqTypeToReq,
                                                                                   List<String> errors) {
         // Disk entries are grouped by vmDiskRef value, and each disk's entries are merged by the
         // profile rules. Example: entries of 1024 and 2048 MB for one disk with the same profile
         // become 3072 MB. The disk map is built before the VmStorage check, so disk errors are
         // recorded even when the method then returns null.
         List<com.vmware.vcloud.extensibility.platform.RequirementType> diskRequirements = mapOfReqTypeToReq.get(RequirementType.VmDiskStorage.externalIdentifier());
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> perKeyReqs = createMapOfVmDiskRefToRequirement(diskRequirements);
         Map<VmDiskRef, ProfileRequirement> perDiskProfileReq = new HashMap<>();
         for (Map.Entry<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> entry : perKeyReqs.entrySet()) {
            VmDiskRef diskRef = VmDiskRef.fromExternalURI(URI.create(entry.getKey()));
            perDiskProfileReq.put(diskRef, createProfileRequirement(entry.getValue(), errors));
         }

         List<com.vmware.vcloud.extensibility.platform.RequirementType> vmRequirements = mapOfReqTypeToReq.get(RequirementType.VmStorage.externalIdentifier());
         if (vmRequirements == null) {
            return null;
         }

         // The VM home entries are merged the same way, and the composite is built with type
         // StorageTier.
         ProfileRequirement vmRequirement = createProfileRequirement(vmRequirements, errors);
         return new VirtualMachineStorageCapacityRequirementData(RequirementType.StorageTier,
                                                                 vmRequirement,
                                                                 perDiskProfileReq);
      }

      private static Requirement<?> createVirtualMachineIopCapacityRequirement(Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> mapOfReqTypeToReq,
                                                                               List<String> errors) {
         // Grouped and summed per disk like storage. There is no VM-home part, so an empty disk
         // map is the only case that returns null.
         List<com.vmware.vcloud.extensibility.platform.RequirementType> diskRequirements = mapOfReqTypeToReq.get(RequirementType.VmDiskIops.externalIdentifier());
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> perKeyReqs = createMapOfVmDiskRefToRequirement(diskRequirements);
         Map<VmDiskRef, IopsCapacityRequirement> perDiskIopsReq = new HashMap<>();
         for (Map.Entry<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> entry : perKeyReqs.entrySet()) {
            VmDiskRef diskRef = VmDiskRef.fromExternalURI(URI.create(entry.getKey()));
            perDiskIopsReq.put(diskRef, createIopsCapacityRequirement(entry.getValue(), errors));
         }

         if (perDiskIopsReq.isEmpty()) {
            return null;
         }
         return new VirtualMachineIopsCapacityRequirementData(perDiskIopsReq);
      }

      private static List<VrpRequirement> createVrpRequirements(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
                                                                List<String> errors) {
         // Each entry yields one requirement. An entry without virtualResourcePoolId records an
         // error and is skipped, and URI.create throws IllegalArgumentException for a malformed
         // value.
         List<VrpRequirement> result = new ArrayList<>();
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            StringDataType valueData = getDataIfPresent(requirementType, VRP_NAME, errors);
            if (valueData == null) {
               continue;
            }
            result.add(new VrpRequirementData(URI.create(valueData.getValue())));
         }
         return result;
      }

      private static List<ExternalRequirement> createExternalRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes) {
         // Each generated entry is wrapped with its own type string, keeping the generated object
         // so it can be sent out again as it is.
         List<ExternalRequirement> result = new ArrayList<>();
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            result.add(new ExternalRequirement(requirementType.getType(), requirementType));
         }
         return result;
      }

      private static List<DatastoreAffinityRequirement> createDatastoreAffinityRequirements(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
                                                                                            List<String> errors) {
         List<DatastoreAffinityRequirement> result = new ArrayList<>();
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            // The affinity object may be a string array or a single string; any other data kind
            // under that name is skipped without an error. Both entries are required. The affinity
            // name must be an AffinityType constant, since valueOf throws IllegalArgumentException
            // otherwise.
            DataType valueData = getDataIfPresent(requirementType, AFFINITY_OBJECT_NAME, errors);
            StringDataType affinityData = getDataIfPresent(requirementType, AFFINITY_NAME, errors);
            if (valueData == null || affinityData == null) {
               continue;
            }
            AffinityType affinity = AffinityType.valueOf(affinityData.getValue());
            if (valueData instanceof StringArrayDataType) {
               List<URI> affinityUris =
                                      ((StringArrayDataType) valueData).getValues().stream().map((u) -> URI.create(u)).collect(Collectors.toList());
               result.add(new DatastoreAffinityRequirementData(affinityUris, affinity));
            } else if (valueData instanceof StringDataType) {
               result.add(new DatastoreAffinityRequirementData(URI.create(((StringDataType) valueData).getValue()), affinity));
            }
         }
         return result;
      }

      private static List<PlacementHubRequirement> createPlacementHubRequirements(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
                                                                                  RequirementType typeOfRequirement,
                                                                                  List<String> errors) {
         // Same parsing as datastore affinity, but the caller's requirement type is passed through
         // so the result keeps it.
         List<PlacementHubRequirement> result = new ArrayList<>();
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            DataType valueData = getDataIfPresent(requirementType, AFFINITY_OBJECT_NAME, errors);
            StringDataType affinityData = getDataIfPresent(requirementType, AFFINITY_NAME, errors);
            if (valueData == null || affinityData == null) {
               continue;
            }
            AffinityType affinity = AffinityType.valueOf(affinityData.getValue());
            if (valueData instanceof StringArrayDataType) {
               List<URI> affinityUris =
                                      ((StringArrayDataType) valueData).getValues().stream().map((u) -> URI.create(u)).collect(Collectors.toList());
               result.add(new PlacementHubRequirementData(typeOfRequirement,
                                                          affinityUris,
                                                          affinity));
            } else if (valueData instanceof StringDataType) {
               result.add(new PlacementHubRequirementData(typeOfRequirement,
                                                          URI.create(((StringDataType) valueData).getValue()),
                                                          affinity));
            }
         }
         return result;
      }

      private static VirtualMachineDatastoreAffinityRequirement createVirtualMachineDatastoreAffinityRequirements(
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> mapOfReqTypeToReq,
         List<String> errors) {

         RequirementType vmDatastoreRequirementType = RequirementType.VmDatastoreAffinity;
         List<com.vmware.vcloud.extensibility.platform.RequirementType> vmRequirements = mapOfReqTypeToReq.get(vmDatastoreRequirementType.externalIdentifier());
         DatastoreAffinityRequirement vmHomeDatastoreRequirement = null;
         if (vmRequirements != null) {
            // More than one VM-home entry records an error, yet the first parsed requirement is
            // still kept as the home requirement.
            if (vmRequirements.size() > 1) {
               errors.add("Multiple requirements of type " + vmDatastoreRequirementType + " not supported.");
            }
            vmHomeDatastoreRequirement = createDatastoreAffinityRequirements(vmRequirements, errors).stream().findFirst().orElse(null);
         }

         List<com.vmware.vcloud.extensibility.platform.RequirementType> diskRequirements =
                                                mapOfReqTypeToReq.get(RequirementType.VmDiskDatastoreAffinity.externalIdentifier());
         // Each disk may have only one entry; extras record an error and the first is kept. A disk
         // whose entries all lacked required data gets no entry in the map.
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> perKeyReqs = createMapOfVmDiskRefToRequirement(diskRequirements);
         Map<VmDiskRef, DatastoreAffinityRequirement> diskDatastoreRequirements = new HashMap<>();
         for (Map.Entry<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> entry : perKeyReqs.entrySet()) {
            VmDiskRef diskRef = VmDiskRef.fromExternalURI(URI.create(entry.getKey()));
            List<DatastoreAffinityRequirement> reqs = createDatastoreAffinityRequirements(entry.getValue(), errors);
            if (reqs.size() > 1) {
               errors.add("Multiple requirements of type " + RequirementType.VmDiskDatastoreAffinity + " not supported.");
            }
            if (!reqs.isEmpty()) {
               diskDatastoreRequirements.put(diskRef, reqs.get(0));
            }
         }

         return new VirtualMachineDatastoreAffinityRequirementData(vmHomeDatastoreRequirement, diskDatastoreRequirements);
      }


      private static List<VirtualMachineDatastoreAffinityRequirement> createVirtualMachineDatastoreAffinityRequirements(
         List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
         List<String> errors) {
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> mapOfReqTypeToReq = createMapOfRequirementTypeToRequirements(requirementTypes);
         VirtualMachineDatastoreAffinityRequirement req = createVirtualMachineDatastoreAffinityRequirements(mapOfReqTypeToReq, errors);
         if (req == null) {
            return Collections.emptyList();
         }
         return Collections.singletonList(req);
      }

      private static List<VirtualMachineStorageAffinityRequirement> createVirtualMachineStorageAffinityRequirements(
         List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
         List<String> errors) {
         List<VirtualMachineStorageAffinityRequirement> result = new ArrayList<>();
         // Only one storage affinity entry is accepted: with more, an error is recorded and
         // nothing is returned for the type. The affinity object must be a single string here, not
         // an array.
         if (requirementTypes.size() > 1) {
            errors.add("Multiple requirements of type " + requirementTypes.iterator().next().getType() + " not supported.");
            return result;
         }
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            StringDataType valueData = getDataIfPresent(requirementType, AFFINITY_OBJECT_NAME, errors);
            StringDataType affinityData = getDataIfPresent(requirementType, AFFINITY_NAME, errors);
            if (valueData == null || affinityData == null) {
               continue;
            }
            AffinityType affinity = AffinityType.valueOf(affinityData.getValue());
            result.add(new VirtualMachineStorageAffinityRequirementData(URI.create(valueData.getValue()),
                                                                        affinity));
         }
         return result;
      }

      private static List<VirtualMachineComputeAffinityRequirement> createVirtualMachineComputeAffinityRequirements(
         List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes, List<String> errors) {
         List<VirtualMachineComputeAffinityRequirement> result = new ArrayList<>();
         // Only one compute affinity entry is accepted. Its values become a map from VM URI to
         // affinity type, and a VM listed twice keeps its last type.
         if (requirementTypes.size() > 1) {
            errors.add("Multiple requirements of type " + requirementTypes.iterator().next().getType() + " not supported.");
            return result;
         }
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            VmAffinityDataType dataType = getDataIfPresent(requirementType, AFFINITY_RULE_NAME, errors);
            if (dataType == null) {
               continue;
            }
            Map<URI, AffinityType> data = new HashMap<>();
            for (VmAffinityDataType.Value entry : dataType.getValue()) {
               data.put(URI.create(entry.getVm()), AffinityType.valueOf(entry.getAffinityType()));
            }
            result.add(new VirtualMachineComputeAffinityRequirementData(data));
         }

         return result;
      }

      private static CapacityRequirement createCapacityRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
                                                                   RequirementType typeOfRequirement, List<String> errors) {
         // Flags are taken from the first entry that has them, and every later entry that has them
         // must agree or an error is recorded. Entries without a flag are not compared. Returns
         // null when no entry had a valid value; the flags stay null when no entry carried them.
         boolean containsValidRequirementData = false;
         long totalRequired = 0;
         Boolean isMandatory = null;
         Boolean isCheckHostMin = null;
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            Map<String, DataType> dataByName = createMapOfDataTypeByName(requirementType.getData());
            BooleanDataType mandatoryData = (BooleanDataType) dataByName.get(IS_MANDATORY_NAME);
            if (isMandatory == null) {
               if (mandatoryData != null) {
                  isMandatory = mandatoryData.isValue();
               }
            }
            if (mandatoryData != null && isMandatory != mandatoryData.isValue()) {
               errors.add(IS_MANDATORY_NAME + " if specified must be the same for all requirements of type " + requirementType.getType());
            }
            BooleanDataType checkMinHostCapacityData = (BooleanDataType) dataByName.get(CHECK_MIN_HOST_CAP_NAME);
            if (isCheckHostMin == null) {
               if (checkMinHostCapacityData != null) {
                  isCheckHostMin = checkMinHostCapacityData.isValue();
               }
            }
            if (checkMinHostCapacityData != null && isCheckHostMin != checkMinHostCapacityData.isValue()) {
               errors.add(CHECK_MIN_HOST_CAP_NAME + " if specified must be the same for all requirements of type " + requirementType.getType());
            }

            LongDataType valueData =
                                   getDataIfPresent(requirementType, typeOfRequirement.externalDataName(), errors);
            // A missing, too negative or overflowing value records an error and skips the entry,
            // while valid values accumulate. Example: values 500, -5 and 700 give 1200 with one
            // error for -5.
            if (!validateLongValue(totalRequired, valueData, typeOfRequirement.externalDataName(), requirementType.getType(), errors)) {
               continue;
            }
            totalRequired += valueData.getValue();
            containsValidRequirementData = true;
         }
         return !containsValidRequirementData ? null : new CapacityRequirementData(typeOfRequirement, totalRequired,
                                                                                   isMandatory,
                                                                                   isCheckHostMin);
      }

      private static ProfileRequirement createProfileRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes, List<String> errors) {
         // Every entry must name a profile; an entry without one records an error and is skipped.
         // The first profile name becomes the reference, and later mismatches record an error
         // without changing it.
         boolean containsValidRequirementData = false;
         long totalRequired = 0;
         String nameOfProfile = null;
         Boolean isThinProv = null;
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            Map<String, DataType> dataByName = createMapOfDataTypeByName(requirementType.getData());
            StringDataType profileNameData = getDataIfPresent(requirementType, PROFILE_NAME, errors);
            if (profileNameData == null) {
               continue;
            }
            if (nameOfProfile == null) {
               nameOfProfile = profileNameData.getValue();
            }
            if (!nameOfProfile.equals(profileNameData.getValue())) {
               errors.add(PROFILE_NAME + " must be the same for all requirements of type " + requirementType.getType());
            }
            BooleanDataType thinProvData = (BooleanDataType) dataByName.get(IS_THIN_PROV_NAME);
            if (isThinProv == null) {
               if (thinProvData != null) {
                  isThinProv = thinProvData.isValue();
               }
            }
            if (thinProvData != null && isThinProv != thinProvData.isValue()) {
               errors.add(IS_THIN_PROV_NAME + " if specified must be the same for all requirements of type " + requirementType.getType());
            }
            // A missing capacityRequiredMb is reported by validateLongValue, which also checks
            // range and overflow before the value is added.
            LongDataType requiredCapMb = (LongDataType) dataByName.get(STORAGE_NAME);
            if (!validateLongValue(totalRequired, requiredCapMb, STORAGE_NAME, requirementType.getType(), errors)) {
               continue;
            }
            totalRequired += requiredCapMb.getValue();
            containsValidRequirementData = true;
         }
         // Returns null when no entry had a usable capacity. The type is always StorageTier, even
         // for entries received as VmStorage or VmDiskStorage.
         return !containsValidRequirementData ? null : new ProfileRequirementData(RequirementType.StorageTier,
                                                                                  totalRequired, nameOfProfile, isThinProv);
      }

      private static IopsCapacityRequirement createIopsCapacityRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes, List<String> errors) {
         // Always returns a requirement, with a total of 0 when no entry had a valid iops value.
         // Example: entries of 100 and 200 iops give 300.
         long totalIops = 0;
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            LongDataType iopsData = getDataIfPresent(requirementType, IOPS_NAME, errors);
            if (!validateLongValue(totalIops, iopsData, IOPS_NAME, requirementType.getType(), errors)) {
               continue;
            }
            totalIops += iopsData.getValue();
         }
         return new IopsCapacityRequirement(totalIops);
      }

      private static List<VirtualMachineFastProvisioningRequirement> createFastProvisioningRequirements(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes, List<String> errors) {
         List<VirtualMachineFastProvisioningRequirement> result = new ArrayList<>();
         // Only one fast provisioning entry is accepted; with more, an error is recorded and no
         // requirement is returned.
         if (requirementTypes.size() > 1) {
            errors.add("Multiple requirements of type " + requirementTypes.iterator().next().getType() + " not supported.");
            return result;
         }
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            StringDataType valueData = getDataIfPresent(requirementType, FAST_PROVISIONING_NAME, errors);
            if (valueData == null) {
               continue;
            }
            result.add(new VirtualMachineFastProvisioningRequirementData(URI.create(valueData.getValue())));
         }
         return result;
      }

      private static HardwareVersionRequirement createHardwareVersionRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
                                                                                 List<String> errors) {
         // Only one hardware version entry is accepted. With more entries, none, or an entry
         // lacking hwVersion, the result is null.
         if (requirementTypes.size() > 1) {
            errors.add("Multiple requirements of type " + requirementTypes.iterator().next().getType() + " not supported.");
            return null;
         }
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            StringDataType valueData = getDataIfPresent(requirementType, HW_VERSION_NAME, errors);
            if (valueData == null) {
               continue;
            }
            return new HardwareVersionRequirementData(valueData.getValue());
         }
         return null;
      }

      private static List<HubVMotionDomainRequirement> createHubVMotionDomainRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes, List<String> errors) {
         List<HubVMotionDomainRequirement> result = new ArrayList<>();
         // Only one vMotion domain entry is accepted, and its currentHub value is parsed as a URI.
         if (requirementTypes.size() > 1) {
            errors.add("Multiple requirements of type " + requirementTypes.iterator().next().getType() + " not supported.");
            return result;
         }
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            StringDataType valueData = getDataIfPresent(requirementType, VMOTION_DOMAIN_NAME, errors);
            if (valueData == null) {
               continue;
            }
            result.add(new HubVMotionDomainRequirementData(URI.create(valueData.getValue())));
         }
         return result;
      }

      private static List<Requirement<?>> createNetworkRequirements(
         List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes,
         RequirementType typeOfRequirement,
         List<String> errors) {
         List<Requirement<?>> result = new ArrayList<Requirement<?>>();
         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            Map<String, DataType> dataByName = createMapOfDataTypeByName(requirementType.getData());
            // The value name follows the type: NetworkPool entries are read from networkPool and
            // Network entries from network. A missing isMandatory reads as false.
            String valueName = getNetworkRequirementValueName(typeOfRequirement);
            StringDataType valueData = getDataIfPresent(requirementType, valueName, errors);
            if (valueData == null) {
               continue;
            }
            BooleanDataType mandatoryData = (BooleanDataType) dataByName.get(IS_MANDATORY_NAME);
            boolean mandatoryValue = mandatoryData == null ? false : mandatoryData.isValue();
            // A malformed URI is caught and turned into an error naming the entry, the type and
            // the supplied value, and the entry is skipped. A missing value has already been
            // reported by getDataIfPresent.
            try {
               result.add(new NetworkRequirementData(typeOfRequirement, URI.create(valueData.getValue()),
                                                     mandatoryValue));
            } catch (IllegalArgumentException e) {
               errors.add(String.format("%s must be a valid URI for requirement type: %s. Supplied value: %s", valueName,
                                        typeOfRequirement.externalIdentifier(), valueData.getValue()));
            }
         }
         return result;
      }

      public static Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> createMapOfRequirementTypeToRequirements(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirements) {
         // Groups by type string, and entries of one type keep their input order within the group.
         // An entry with a null type makes groupingBy throw NullPointerException.
         return requirements
                            .stream()
                            .collect(Collectors.groupingBy((requirementType) -> requirementType
                                                                                               .getType()));
      }

      public static Map<String, DataType> createMapOfDataTypeByName(List<DataType> dataTypes) {
         // Data names must be unique within one requirement, since toMap throws
         // IllegalStateException on a repeated name.
         return dataTypes.stream().collect(Collectors.toMap((dt) -> dt.getName(), (dt) -> dt));
      }

      private static Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> createMapOfVmDiskRefToRequirement(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirements) {
         // A null input gives an empty map, so types the extension did not send produce no
         // per-disk entries. Every entry must carry a vmDiskRef string, because groupingBy rejects
         // a null key with NullPointerException.
         Map<String, List<com.vmware.vcloud.extensibility.platform.RequirementType>> result = new HashMap<>();
         if (requirements == null) {
            return result;
         }
         return requirements
                            .stream()
                            .collect(Collectors.groupingBy(((rt) -> getStringTypeWithName(rt, VM_DISK_REF))));
      }

      private static String getStringTypeWithName(com.vmware.vcloud.extensibility.platform.RequirementType requirement, String stringName) {
         // Returns the first StringDataType with the given name; an entry of another data kind
         // with the same name is ignored.
         for (DataType data : requirement.getData()) {
            if (data instanceof StringDataType && data.getName().equals(stringName)) {
               return ((StringDataType) data).getValue();
            }
         }
         return null;
      }

      private static <T extends DataType> T getDataIfPresent(com.vmware.vcloud.extensibility.platform.RequirementType requirementType, String dataName, List<String> errors) {
         // When the entry is absent, records an error naming the data and requirement type and
         // returns null, so callers skip the entry. The cast is unchecked: a present entry of a
         // different data kind fails only when assigned to the caller's typed variable.
         DataType data = getData(requirementType, dataName);
         if (data == null) {
            errors.add(dataName + " must be present for all requirements of type " + requirementType.getType());
            return null;
         }
         return (T) data;
      }

      public static <T extends DataType> T getData(com.vmware.vcloud.extensibility.platform.RequirementType requirementType, String dataName) {
         // Builds a fresh name map on each call, so repeated names throw here too. Returns null
         // when the name is absent, without recording an error.
         Map<String, DataType> dataByName = createMapOfDataTypeByName(requirementType.getData());
         DataType data = dataByName.get(dataName);
         return data == null ? null : (T) data;
      }

      private static void validateLongData(List<com.vmware.vcloud.extensibility.platform.RequirementType> requirementTypes, List<String> errors) {
         // Checks each long-valued entry on its own against a zero base, so only range errors are
         // found here and values are not summed.
         if (CollectionUtils.isEmpty(requirementTypes)) {
            return;
         }

         for (com.vmware.vcloud.extensibility.platform.RequirementType requirementType : requirementTypes) {
            if (CollectionUtils.isEmpty(requirementType.getData())) {
               continue;
            }

            for (DataType dataType : requirementType.getData()) {
               if (dataType instanceof LongDataType) {
                  LongDataType longData = (LongDataType) dataType;
                  validateLongValue(0L, longData, dataType.getName(), requirementType.getType(), errors);
               }
            }
         }
      }

      private static boolean validateLongValue(Long currentValue, LongDataType valueData, String dataName, String requirementType,
                                               List<String> errors) {
         // Accepts -1 and every value from 0 up. The sum is computed in BigInteger so an overflow
         // is detected instead of wrapping: a running total of Long.MAX_VALUE - 5 plus a new value
         // of 10 exceeds Long.MAX_VALUE and records an error. A missing value is also an error.
         if (valueData == null) {
            errors.add(dataName + " must be present for all requirements of type " + requirementType);
            return false;
         } else if (valueData.getValue() < -1L) {
            // negative values other than -1 are rejected
            errors.add(dataName + " cannot be negative for requirement type " + requirementType);
            return false;
         } else {
            BigInteger newValue = BigInteger.valueOf(currentValue).add(BigInteger.valueOf(valueData.getValue()));
            if (newValue.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
               // after adding we would have overflow, this is greater than the maximum of 64 bit integer
               errors.add("Total value of " + dataName + " in requirement type " + requirementType +
                          " is too large. Must not exceed " + Long.MAX_VALUE + ". Total : " + newValue);
               return false;
            }
         }
         return true;
      }
   }

   public static String getNetworkRequirementValueName(RequirementType typeOfRequirement) {
      // Shared by outbound and inbound mapping, so network requirements are written and read under
      // the same data name.
      return RequirementType.NetworkPool == typeOfRequirement ? NETWORK_POOL_NAME : NETWORK_NAME;
   }

}
