/*
 * Stand-in for the extensibility platform's storage container message
 * (com.vmware.vcloud.extensibility.platform.StorageContainer).
 */
package com.vmware.vcloud.extensibility.platform;

/**
 * A datastore or storage pod, by its VAL reference URI.
 */
public class StorageContainer {

    private String valRef;

    public String getValRef() {
        return valRef;
    }

    public void setValRef(String valRef) {
        this.valRef = valRef;
    }
}
