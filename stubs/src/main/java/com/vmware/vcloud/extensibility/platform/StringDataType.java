/*
 * Stand-in for the extensibility platform's string data item
 * (com.vmware.vcloud.extensibility.platform.StringDataType).
 */
package com.vmware.vcloud.extensibility.platform;

/**
 * A named string.
 */
public class StringDataType extends DataType {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
