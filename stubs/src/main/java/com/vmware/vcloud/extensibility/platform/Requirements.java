/*
 * Stand-in for the extensibility platform's requirements message
 * (com.vmware.vcloud.extensibility.platform.Requirements).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * The subjects whose requirements extensions may change.
 */
public class Requirements {

    private final List<SubjectType> subject = new ArrayList<>();

    public List<SubjectType> getSubject() {
        return subject;
    }
}
