package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * Keeps the subject within the vMotion domain of its current hub, the value.
 */
public interface HubVMotionDomainRequirement extends Requirement<URI> {
}
