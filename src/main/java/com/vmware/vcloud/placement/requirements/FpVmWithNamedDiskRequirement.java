package com.vmware.vcloud.placement.requirements;

/**
 * Whether the VM is fast provisioned while it has named disks attached.
 */
public interface FpVmWithNamedDiskRequirement extends Requirement<Boolean> {
}
