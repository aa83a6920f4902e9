/*
 * Holds the fields every profile shares: a non-null ref marks a lookup of existing instances, and
 * a non-null template marks a copy of a named template.
 */
package com.vmware.vcloud.placement.simulator.inventory;

public class Profile {
   
   String name;
   String template;
   Integer number;   // Used only for multiple instances
   String ref;
   String index;

   public boolean isTemplate() {
      if (this.template != null) {
         return true;
      }
      return false;
   }
   
   public boolean isReference() {
      if (this.ref != null) {
         return true;
      }
      return false;
   }
}
