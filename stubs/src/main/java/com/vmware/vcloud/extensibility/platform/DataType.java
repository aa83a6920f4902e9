/*
 * Stand-in for the extensibility platform's data item base
 * (com.vmware.vcloud.extensibility.platform.DataType).
 */
package com.vmware.vcloud.extensibility.platform;

/**
 * A named data item; the subclasses hold the value.
 */
public abstract class DataType {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
