/*
 * Storage-affinity requirement whose single URI value is held by the base requirement class, with
 * an affinity type kept here and returned by getAffinityType.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.VirtualMachineStorageAffinityRequirement;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.RequirementData;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;

public class VirtualMachineStorageAffinityRequirementData extends RequirementData<URI> implements
      VirtualMachineStorageAffinityRequirement {

   private final AffinityType affinityType;

   public VirtualMachineStorageAffinityRequirementData(URI value,
         AffinityType affinityType) {
      super(RequirementType.VirtualMachineStorageAffinity, value);
      // The affinity type is stored as given, and null is not rejected.
      this.affinityType = affinityType;
   }

   @Override
   public AffinityType getAffinityType() {
      return affinityType;
   }
}
