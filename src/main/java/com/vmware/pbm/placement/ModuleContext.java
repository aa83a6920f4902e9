/*
 * Declares a cell module under a fixed name and lists the three Spring XML context files it loads
 * from the classpath.
 */
package com.vmware.pbm.placement;

import com.vmware.cell.Module;

public class ModuleContext implements Module {

   @Override
   public String name() {
      return "com.vmware.pbm.placementengine";
   }

   @Override
   public String[] contexts() {
      // A new array is built on each call, so a caller that changes it does not affect later
      // calls.
      String[] contexts = {"classpath:/META-INF/spring/placement-engine-activities-context.xml",
                           "classpath:/META-INF/spring/placement-engine-context.xml",
                           "classpath:/META-INF/spring/placement-engine-osgi.xml"};
      return contexts;
   }

}
