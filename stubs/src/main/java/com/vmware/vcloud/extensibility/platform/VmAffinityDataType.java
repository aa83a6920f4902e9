/*
 * Stand-in for the extensibility platform's VM affinity data item
 * (com.vmware.vcloud.extensibility.platform.VmAffinityDataType).
 */
package com.vmware.vcloud.extensibility.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of VMs, each with its affinity type.
 */
public class VmAffinityDataType extends DataType {

    /**
     * A VM and its affinity type.
     */
    public static class Value {

        private String affinityType;
        private String vm;

        public String getAffinityType() {
            return affinityType;
        }

        public void setAffinityType(String affinityType) {
            this.affinityType = affinityType;
        }

        public String getVm() {
            return vm;
        }

        public void setVm(String vm) {
            this.vm = vm;
        }
    }

    private final List<Value> value = new ArrayList<>();

    public List<Value> getValue() {
        return value;
    }
}
