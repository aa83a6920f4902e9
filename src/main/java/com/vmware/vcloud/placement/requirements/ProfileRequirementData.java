package com.vmware.vcloud.placement.requirements;

/**
 * A storage profile requirement. It is mandatory exactly when it is not thin provisioned; a null
 * thin-provisioning flag reads as false.
 */
public class ProfileRequirementData extends CapacityRequirementData implements ProfileRequirement {

   private static final long serialVersionUID = 1L;

   private final String name;
   private final boolean thinProvisioned;

   public ProfileRequirementData(RequirementType type, long value, String name,
         Boolean thinProvisioned) {
      super(type, value, !Boolean.TRUE.equals(thinProvisioned), false);
      this.name = name;
      this.thinProvisioned = Boolean.TRUE.equals(thinProvisioned);
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public boolean isThinProvisioned() {
      return thinProvisioned;
   }
}
