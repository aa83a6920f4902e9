/*
 * Stand-in for the extensibility platform's subject proposal message
 * (com.vmware.vcloud.extensibility.platform.SubjectProposalType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A subject with its requirements, the ranks of its candidate hubs and its rejected hubs.
 */
public class SubjectProposalType {

    /**
     * The ranks of one candidate hub.
     */
    public static class RankData {

        /**
         * One rank of the hub.
         */
        public static class HubRank {

            /**
             * The resource metrics of a rank.
             */
            public static class RankMetrics {

                /**
                 * One resource metric.
                 */
                public static class RankMetric {

                    private String name;
                    private long reservedCapacity;
                    private long totalCapacity;
                    private long expectedCapacityConsumption;
                    private double utilization;

                    public void setName(String name) {
                        this.name = name;
                    }

                    public void setReservedCapacity(long reservedCapacity) {
                        this.reservedCapacity = reservedCapacity;
                    }

                    public void setTotalCapacity(long totalCapacity) {
                        this.totalCapacity = totalCapacity;
                    }

                    public void setExpectedCapacityConsumption(long expectedCapacityConsumption) {
                        this.expectedCapacityConsumption = expectedCapacityConsumption;
                    }

                    public void setUtilization(double utilization) {
                        this.utilization = utilization;
                    }
                }

                private final List<RankMetric> rankMetric = new ArrayList<>();

                public List<RankMetric> getRankMetric() {
                    return rankMetric;
                }
            }

            private RankMetrics rankMetrics;
            private long deploymentTime;
            private String preference;
            private StorageFabricDataType storageFabricData;

            public RankMetrics getRankMetrics() {
                return rankMetrics;
            }

            public void setRankMetrics(RankMetrics rankMetrics) {
                this.rankMetrics = rankMetrics;
            }

            public void setDeploymentTime(long deploymentTime) {
                this.deploymentTime = deploymentTime;
            }

            public void setPreference(String preference) {
                this.preference = preference;
            }

            public StorageFabricDataType getStorageFabricData() {
                return storageFabricData;
            }

            public void setStorageFabricData(StorageFabricDataType storageFabricData) {
                this.storageFabricData = storageFabricData;
            }
        }

        private String hubUri;
        private final List<HubRank> hubRank = new ArrayList<>();

        public String getHubUri() {
            return hubUri;
        }

        public void setHubUri(String hubUri) {
            this.hubUri = hubUri;
        }

        public List<HubRank> getHubRank() {
            return hubRank;
        }
    }

    /**
     * The hubs rejected for the subject.
     */
    public static class RejectedHubs {

        /**
         * A rejected hub with the message that says why.
         */
        public static class RejectedHub {

            private String hubUri;
            private LocalizableMessageType message;
            private String subjectId;

            public String getHubUri() {
                return hubUri;
            }

            public void setHubUri(String hubUri) {
                this.hubUri = hubUri;
            }

            public void setMessage(LocalizableMessageType message) {
                this.message = message;
            }

            public void setSubjectId(String subjectId) {
                this.subjectId = subjectId;
            }
        }

        private final List<RejectedHub> rejectedHub = new ArrayList<>();

        public List<RejectedHub> getRejectedHub() {
            return rejectedHub;
        }
    }

    private final List<RequirementType> requirement = new ArrayList<>();
    private final List<RankData> rankData = new ArrayList<>();
    private RejectedHubs rejectedHubs;
    private String subjectId;
    private String subjectType;
    private boolean existing;
    private String existingSubjectUri;

    public List<RequirementType> getRequirement() {
        return requirement;
    }

    public List<RankData> getRankData() {
        return rankData;
    }

    public RejectedHubs getRejectedHubs() {
        return rejectedHubs;
    }

    public void setRejectedHubs(RejectedHubs rejectedHubs) {
        this.rejectedHubs = rejectedHubs;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public boolean isExisting() {
        return existing;
    }

    public void setExisting(boolean existing) {
        this.existing = existing;
    }

    public void setExistingSubjectUri(String existingSubjectUri) {
        this.existingSubjectUri = existingSubjectUri;
    }
}
