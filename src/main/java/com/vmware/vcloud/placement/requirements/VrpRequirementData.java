package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * A VrpId requirement on the given virtual resource pool.
 */
public class VrpRequirementData extends RequirementData<URI> implements VrpRequirement {

   private static final long serialVersionUID = 1L;

   public VrpRequirementData(URI virtualResourcePool) {
      super(RequirementType.VrpId, virtualResourcePool);
   }
}
