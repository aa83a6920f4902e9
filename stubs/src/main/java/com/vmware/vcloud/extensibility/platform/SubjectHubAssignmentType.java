/*
 * Stand-in for the extensibility platform's subject-to-hub assignment message
 * (com.vmware.vcloud.extensibility.platform.SubjectHubAssignmentType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub and storage assigned to a subject; a null hub comes with messages saying why.
 */
public class SubjectHubAssignmentType {

    private String subjectId;
    private String hubUri;
    private StorageFabricDataType storageAssignment;
    private final List<LocalizableMessageType> message = new ArrayList<>();

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getHubUri() {
        return hubUri;
    }

    public void setHubUri(String hubUri) {
        this.hubUri = hubUri;
    }

    public StorageFabricDataType getStorageAssignment() {
        return storageAssignment;
    }

    public void setStorageAssignment(StorageFabricDataType storageAssignment) {
        this.storageAssignment = storageAssignment;
    }

    public List<LocalizableMessageType> getMessage() {
        return message;
    }
}
