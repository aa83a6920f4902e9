/*
 * Fixes the subject type to VirtualMachine and stores the given URI as its identity. Type and id
 * still decide equality, and the getClass check keeps it unequal to other data classes.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;
import java.util.List;

public class ExistingVmSubjectData extends PlacementSubjectData implements ExistingVmSubject {

   private final URI identity;

   public ExistingVmSubjectData(URI realIdentity, String id, List<Requirement<?>> requirements) {
      super(PlacementSubjectType.VirtualMachine, id, requirements);
      this.identity = realIdentity;
   }

   @Override
   public URI getIdentity() {
      return identity;
   }
}
