package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * A network or network pool, the value, the subject must be connected to.
 */
public interface NetworkRequirement extends Requirement<URI> {
   boolean isMandatory();
}
