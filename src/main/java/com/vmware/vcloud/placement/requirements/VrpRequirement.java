package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * Places the subject in the virtual resource pool named by the value.
 */
public interface VrpRequirement extends Requirement<URI> {
}
