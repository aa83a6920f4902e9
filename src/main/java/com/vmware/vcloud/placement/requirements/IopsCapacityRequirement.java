package com.vmware.vcloud.placement.requirements;

/**
 * An Iops requirement: the storage I/O operations per second the subject needs. It is not a
 * capacity requirement.
 */
public class IopsCapacityRequirement extends RequirementData<Long> {

   private static final long serialVersionUID = 1L;

   public IopsCapacityRequirement(long iops) {
      super(RequirementType.Iops, iops);
   }
}
