/*
 * Stand-in for the extensibility platform's storage fabric message
 * (com.vmware.vcloud.extensibility.platform.StorageFabricDataType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage of a subject: its container, the container of each VM disk, and the subject type
 * it belongs to.
 */
public class StorageFabricDataType {

    /**
     * The storage container of one VM disk.
     */
    public static class VmDiskStorageContainer {

        private String vmDiskRef;
        private String valRef;

        public String getVmDiskRef() {
            return vmDiskRef;
        }

        public void setVmDiskRef(String vmDiskRef) {
            this.vmDiskRef = vmDiskRef;
        }

        public String getValRef() {
            return valRef;
        }

        public void setValRef(String valRef) {
            this.valRef = valRef;
        }
    }

    private StorageContainer storageContainer;
    private final List<VmDiskStorageContainer> vmDiskStorageContainer = new ArrayList<>();
    private String subjectType;

    public StorageContainer getStorageContainer() {
        return storageContainer;
    }

    public void setStorageContainer(StorageContainer storageContainer) {
        this.storageContainer = storageContainer;
    }

    public List<VmDiskStorageContainer> getVmDiskStorageContainer() {
        return vmDiskStorageContainer;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }
}
