/*
 * Stand-in for the cell's extensibility phases (com.vmware.vcloud.common.extensibility.model.ExtensibilityPhase).
 */
package com.vmware.vcloud.common.extensibility.model;

/**
 * A point in the cell's work where extensions are invoked.
 */
public interface ExtensibilityPhase {
}
