package com.vmware.vcloud.placement.requirements;

/**
 * A storage capacity requirement in MB on a named storage profile; the name "*" means any
 * profile.
 */
public interface ProfileRequirement extends CapacityRequirement {
   String getName();

   boolean isThinProvisioned();
}
