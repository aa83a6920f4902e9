/*
 * Pairs a Network or NetworkPool type, chosen by the caller, with the URI it names, and adds the
 * mandatory flag that the base class does not hold.
 */
package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * A Network or NetworkPool requirement.
 */
public class NetworkRequirementData extends RequirementData<URI> implements NetworkRequirement {

   private static final long serialVersionUID = 1L;

   private final boolean mandatory;

   public NetworkRequirementData(RequirementType type, URI network, boolean isMandatory) {
      super(type, network);
      this.mandatory = isMandatory;
   }

   @Override
   public boolean isMandatory() {
      return mandatory;
   }
}
