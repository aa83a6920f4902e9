package com.vmware.vcloud.placement.requirements;

/**
 * Asks that a host be selected as part of the placement.
 */
public interface HostSelectionRequirement extends Requirement<Boolean> {
}
