/*
 * Placement subject data for any subject type that also carries a URI identity. Equality and
 * hashing come only from the type and id inherited from PlacementSubjectData, so the identity does
 * not affect them.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;
import java.util.List;

public class ExistingPlacementSubjectData extends PlacementSubjectData implements
      ExistingPlacementSubject {

   private final URI identity;

   public ExistingPlacementSubjectData(PlacementSubjectType placementSubjectType, URI identity,
         String id, List<Requirement<?>> requirements) {
      super(placementSubjectType, id, requirements);
      this.identity = identity;
   }

   @Override
   public URI getIdentity() {
      return identity;
   }
}
