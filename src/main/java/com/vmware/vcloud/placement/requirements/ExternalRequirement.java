package com.vmware.vcloud.placement.requirements;

/**
 * A requirement of a type the engine does not know, kept as the extension sent it so it can be
 * sent out again unchanged. Its value is the extension's type string.
 */
public class ExternalRequirement extends RequirementData<String> {

   private static final long serialVersionUID = 1L;

   private final com.vmware.vcloud.extensibility.platform.RequirementType externalRequirement;

   public ExternalRequirement(String type,
         com.vmware.vcloud.extensibility.platform.RequirementType externalRequirement) {
      super(RequirementType.External, type);
      this.externalRequirement = externalRequirement;
   }

   public com.vmware.vcloud.extensibility.platform.RequirementType getExternalRequirement() {
      return externalRequirement;
   }
}
