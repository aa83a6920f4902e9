/*
 * Stand-in for the extensibility platform's boolean data item
 * (com.vmware.vcloud.extensibility.platform.BooleanDataType).
 */
package com.vmware.vcloud.extensibility.platform;

/**
 * A named boolean.
 */
public class BooleanDataType extends DataType {

    private boolean value;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
