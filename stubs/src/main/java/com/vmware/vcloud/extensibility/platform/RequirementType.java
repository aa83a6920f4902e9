/*
 * Stand-in for the extensibility platform's requirement message
 * (com.vmware.vcloud.extensibility.platform.RequirementType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A requirement: its type, its named data items and whether extensions may change it.
 */
public class RequirementType {

    private String type;
    private final List<DataType> data = new ArrayList<>();
    private boolean locked;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<DataType> getData() {
        return data;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
