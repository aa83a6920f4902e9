/*
 * Stand-in for the extensibility platform's localizable message
 * (com.vmware.vcloud.extensibility.platform.LocalizableMessageType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A message key, the origin that defines it and its data items.
 */
public class LocalizableMessageType {

    private String messageKey;
    private String origin;
    private final List<StringDataType> data = new ArrayList<>();

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public List<StringDataType> getData() {
        return data;
    }
}
