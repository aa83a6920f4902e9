/*
 * Fixes the type to FastProvisioned and stores the source VM's URI as the value; nothing else is
 * kept.
 */
package com.vmware.vcloud.placement.requirements;

import java.net.URI;

/**
 * A FastProvisioned requirement on the given source VM.
 */
public class VirtualMachineFastProvisioningRequirementData extends RequirementData<URI>
      implements VirtualMachineFastProvisioningRequirement {

   private static final long serialVersionUID = 1L;

   public VirtualMachineFastProvisioningRequirementData(URI sourceVm) {
      super(RequirementType.FastProvisioned, sourceVm);
   }
}
