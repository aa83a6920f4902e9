package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * Fast provisioning of the VM from a source VM, the value.
 */
public interface VirtualMachineFastProvisioningRequirement extends Requirement<URI> {
}
