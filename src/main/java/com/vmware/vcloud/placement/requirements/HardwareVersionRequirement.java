package com.vmware.vcloud.placement.requirements;

/**
 * A requirement for a virtual hardware version the hub must support.
 */
public interface HardwareVersionRequirement extends Requirement<String> {
}
