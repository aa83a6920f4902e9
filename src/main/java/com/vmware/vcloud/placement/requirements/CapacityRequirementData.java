/*
 * Capacity requirement with a type, an amount and two flags fixed at construction. The
 * three-argument constructor always turns the single-host check off.
 */
package com.vmware.vcloud.placement.requirements;

/**
 * A capacity requirement of the given type. A null flag reads as false.
 */
public class CapacityRequirementData extends RequirementData<Long> implements CapacityRequirement {

   private static final long serialVersionUID = 1L;

   private final boolean mandatory;
   private final boolean checkMinHostCapacity;

   public CapacityRequirementData(RequirementType type, long value, boolean isMandatory) {
      this(type, value, isMandatory, false);
   }

   public CapacityRequirementData(RequirementType type, long value, Boolean isMandatory,
         Boolean checkMinHostCapacity) {
      super(type, value);
      // Boolean.TRUE.equals avoids unboxing, so a null flag gives false instead of a
      // NullPointerException.
      this.mandatory = Boolean.TRUE.equals(isMandatory);
      this.checkMinHostCapacity = Boolean.TRUE.equals(checkMinHostCapacity);
   }

   @Override
   public boolean isMandatory() {
      return mandatory;
   }

   @Override
   public boolean checkMinHostCapacity() {
      return checkMinHostCapacity;
   }
}
