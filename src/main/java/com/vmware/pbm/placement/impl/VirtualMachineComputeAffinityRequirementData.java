/*
 * Requirement carrying a map from URI to affinity type, tagged with the compute-affinity
 * requirement type and stored through the base requirement class.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.VirtualMachineComputeAffinityRequirement;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.RequirementData;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.Map;

public class VirtualMachineComputeAffinityRequirementData
      extends RequirementData<Map<URI, AffinityType>> implements VirtualMachineComputeAffinityRequirement {

   public VirtualMachineComputeAffinityRequirementData(
         Map<URI, AffinityType> values) {
      // The type tag is fixed here, so callers supply only the map.
      super(RequirementType.VirtualMachineComputeAffinity, values);
   }
}
