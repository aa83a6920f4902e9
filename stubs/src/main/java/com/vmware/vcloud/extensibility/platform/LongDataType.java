/*
 * Stand-in for the extensibility platform's long data item
 * (com.vmware.vcloud.extensibility.platform.LongDataType).
 */
package com.vmware.vcloud.extensibility.platform;

/**
 * A named long.
 */
public class LongDataType extends DataType {

    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
