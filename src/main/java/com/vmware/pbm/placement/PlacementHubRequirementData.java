/*
 * Requirement data holding hub URIs and an affinity type. Each constructor accepts only the four
 * affinity requirement types.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.RequirementData;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class PlacementHubRequirementData extends RequirementData<List<URI>> implements
      PlacementHubRequirement {

   private final AffinityType affinityType;

   public PlacementHubRequirementData(RequirementType type, List<URI> value, AffinityType affinityType) {
      super(type, value);
      // Only ResourcePoolAffinity, HostGroupAffinity, VmGroupAffinity and
      // CustomFieldHostGroupAffinity are accepted; any other type, including null, throws after
      // the superclass has already been built.
      if (type != RequirementType.ResourcePoolAffinity && type != RequirementType.HostGroupAffinity
            && type != RequirementType.VmGroupAffinity 
            && type != RequirementType.CustomFieldHostGroupAffinity) {
         throw new IllegalArgumentException("Invalid requirement type specified");
      }
      this.affinityType = affinityType;
   }
   
   public PlacementHubRequirementData(RequirementType type, URI value, AffinityType affinityType) {
      // Wraps the single URI in an immutable one-element list, so callers get the same List value
      // shape as the other constructor.
      super(type, Collections.singletonList(value));
      if (type != RequirementType.ResourcePoolAffinity && type != RequirementType.HostGroupAffinity
            && type != RequirementType.VmGroupAffinity 
            && type != RequirementType.CustomFieldHostGroupAffinity) {
         throw new IllegalArgumentException("Invalid requirement type specified");
      }
      this.affinityType = affinityType;
   }
      
   @Override
   public AffinityType getAffinityType() {
      return this.affinityType;
   }
}
