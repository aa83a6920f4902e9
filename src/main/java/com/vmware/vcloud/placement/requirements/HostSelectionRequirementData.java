package com.vmware.vcloud.placement.requirements;

/**
 * A host selection requirement of the given type; its value is always true.
 */
public class HostSelectionRequirementData extends RequirementData<Boolean>
      implements HostSelectionRequirement {

   private static final long serialVersionUID = 1L;

   public HostSelectionRequirementData(RequirementType type) {
      super(type, Boolean.TRUE);
   }
}
