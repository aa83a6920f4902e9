package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * A HubVMotionDomain requirement on the given current hub.
 */
public class HubVMotionDomainRequirementData extends RequirementData<URI>
      implements HubVMotionDomainRequirement {

   private static final long serialVersionUID = 1L;

   public HubVMotionDomainRequirementData(URI currentHub) {
      super(RequirementType.HubVMotionDomain, currentHub);
   }
}
