/*
 * Stand-in for the cell's VM extensibility phases (com.vmware.vcloud.common.extensibility.model.VmExtensibilityPhase).
 */
package com.vmware.vcloud.common.extensibility.model;

/**
 * The extensibility phases of a VM.
 */
public interface VmExtensibilityPhase {

    /**
     * The placement phases.
     */
    enum Placement implements ExtensibilityPhase {
        CALCULATE_SOLUTION
    }
}
