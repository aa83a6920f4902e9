/*
 * Stand-in for the extensibility platform's subject message
 * (com.vmware.vcloud.extensibility.platform.SubjectType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement subject with its requirements.
 */
public class SubjectType {

    private String id;
    private String type;
    private boolean existing;
    private String existingSubjectUri;
    private final List<RequirementType> requirement = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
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

    public List<RequirementType> getRequirement() {
        return requirement;
    }
}
