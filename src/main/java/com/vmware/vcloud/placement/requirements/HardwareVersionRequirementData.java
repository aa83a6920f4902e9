/*
 * Fixes the type to HardwareVersion, so a caller supplies only the version string, for example
 * "vmx-19", as the value.
 */
package com.vmware.vcloud.placement.requirements;

/**
 * A HardwareVersion requirement on the given version.
 */
public class HardwareVersionRequirementData extends RequirementData<String>
      implements HardwareVersionRequirement {

   private static final long serialVersionUID = 1L;

   public HardwareVersionRequirementData(String version) {
      super(RequirementType.HardwareVersion, version);
   }
}
