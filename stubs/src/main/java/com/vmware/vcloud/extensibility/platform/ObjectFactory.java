/*
 * Stand-in for the extensibility platform's message factory
 * (com.vmware.vcloud.extensibility.platform.ObjectFactory).
 */
package com.vmware.vcloud.extensibility.platform;

/**
 * Creates the extension messages; each create method returns a new, empty instance.
 */
public class ObjectFactory {

    public Requirements createRequirements() {
        return new Requirements();
    }

    public PlacementProposalType createPlacementProposalType() {
        return new PlacementProposalType();
    }

    public AffinityRulesType createAffinityRulesType() {
        return new AffinityRulesType();
    }

    public AffinityRuleType createAffinityRuleType() {
        return new AffinityRuleType();
    }

    public AffinityRuleType.Subject createAffinityRuleTypeSubject() {
        return new AffinityRuleType.Subject();
    }

    public SubjectHubAssignmentType createSubjectHubAssignmentType() {
        return new SubjectHubAssignmentType();
    }

    public ProposedSolutionType createProposedSolutionType() {
        return new ProposedSolutionType();
    }

    public LocalizableMessageType createLocalizableMessageType() {
        return new LocalizableMessageType();
    }

    public SubjectProposalType createSubjectProposalType() {
        return new SubjectProposalType();
    }

    public SubjectProposalType.RankData createSubjectProposalTypeRankData() {
        return new SubjectProposalType.RankData();
    }

    public SubjectProposalType.RankData.HubRank createSubjectProposalTypeRankDataHubRank() {
        return new SubjectProposalType.RankData.HubRank();
    }

    public SubjectProposalType.RankData.HubRank.RankMetrics createSubjectProposalTypeRankDataHubRankRankMetrics() {
        return new SubjectProposalType.RankData.HubRank.RankMetrics();
    }

    public SubjectProposalType.RankData.HubRank.RankMetrics.RankMetric createSubjectProposalTypeRankDataHubRankRankMetricsRankMetric() {
        return new SubjectProposalType.RankData.HubRank.RankMetrics.RankMetric();
    }

    public SubjectProposalType.RejectedHubs createSubjectProposalTypeRejectedHubs() {
        return new SubjectProposalType.RejectedHubs();
    }

    public SubjectProposalType.RejectedHubs.RejectedHub createSubjectProposalTypeRejectedHubsRejectedHub() {
        return new SubjectProposalType.RejectedHubs.RejectedHub();
    }

    public StorageFabricDataType createStorageFabricDataType() {
        return new StorageFabricDataType();
    }

    public StorageContainer createStorageContainer() {
        return new StorageContainer();
    }

    public StorageFabricDataType.VmDiskStorageContainer createStorageFabricDataTypeVmDiskStorageContainer() {
        return new StorageFabricDataType.VmDiskStorageContainer();
    }

    public SubjectType createSubjectType() {
        return new SubjectType();
    }

    public RequirementType createRequirementType() {
        return new RequirementType();
    }

    public StringDataType createStringDataType() {
        return new StringDataType();
    }

    public LongDataType createLongDataType() {
        return new LongDataType();
    }

    public BooleanDataType createBooleanDataType() {
        return new BooleanDataType();
    }

    public StringArrayDataType createStringArrayDataType() {
        return new StringArrayDataType();
    }

    public VmAffinityDataType createVmAffinityDataType() {
        return new VmAffinityDataType();
    }

    public VmAffinityDataType.Value createVmAffinityDataTypeValue() {
        return new VmAffinityDataType.Value();
    }
}
