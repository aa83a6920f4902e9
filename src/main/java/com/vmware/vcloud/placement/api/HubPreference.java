package com.vmware.vcloud.placement.api;

/**
 * How a finder would like a hub treated by the rankers. NEUTRAL is the default of every rank.
 */
public enum HubPreference {
   PREFER_HUB("prefer"),
   AVOID_HUB("avoid"),
   NEUTRAL("neutral");

   private final String externalIdentifier;

   HubPreference(String externalIdentifier) {
      this.externalIdentifier = externalIdentifier;
   }

   /**
    * The name sent to extensions, which differs from the enum name.
    */
   public String externalIdentifier() {
      return externalIdentifier;
   }
}
