package com.vmware.vcloud.placement.requirements;

/**
 * A requirement for an amount of a resource, such as CPU in MHz or memory in MB.
 */
public interface CapacityRequirement extends Requirement<Long> {
   /**
    * Whether the amount must be available; optional amounts are not enforced.
    */
   boolean isMandatory();

   /**
    * Whether the amount is also checked against the capacity of a single host.
    */
   boolean checkMinHostCapacity();
}
