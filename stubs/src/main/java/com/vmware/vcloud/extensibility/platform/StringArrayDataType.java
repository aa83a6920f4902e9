/*
 * Stand-in for the extensibility platform's string list data item
 * (com.vmware.vcloud.extensibility.platform.StringArrayDataType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of strings.
 */
public class StringArrayDataType extends DataType {

    private final List<String> values = new ArrayList<>();

    public List<String> getValues() {
        return values;
    }
}
