/*
 * Entry point and Spring-built driver of the simulator. main builds an application context from
 * the engine module's contexts followed by the simulator's own XML and takes the SimMain bean from
 * it. It then loads the three input files, sets auto mode and runs the scenario. Finally it logs
 * the whole inventory down to VM level. The constructor creates the InventoryManager around the
 * injected solver and registers every injected hub finder, so the finders are in place before any
 * placement runs.
 */
package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.pbm.placement.ModuleContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubFinderRegistry;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.SimMain;
import com.vmware.vcloud.placement.simulator.inventory.InventoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SimMainImpl implements SimMain {
   private final InventoryManager manager;
   private static final Logger logger = LoggerHelper.getLogger(SimMainImpl.class.getName());
   private static final String SIMULATOR_CONTEXT = "classpath:/META-INF/spring/placement-simulator-context.xml";

   /**
    * Starts the simulator: args are the class-path names of the templates, inventory and scenario
    * files, and an optional fourth argument "auto" runs every step without waiting for Enter.
    */
   public static void main(final String[] args) {
      // Try-with-resources closes the Spring context once the run and final print finish or throw;
      // fewer than three arguments fail at args[2].
      try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(contexts())) {
         final SimMain simMain = context.getBean(SimMain.class);
         simMain.setUp(args[0], args[1], args[2]);
         simMain.setAuto(args.length > 3 && "auto".equals(args[3]));
         simMain.run();
         simMain.getCloudSimulator().printInfo(logger, LogLevel.VM);
      }
   }

   /**
    * The engine module's Spring contexts followed by the simulator's.
    */
   static String[] contexts() {
      // The engine module's contexts come first and the simulator's XML last.
      final List<String> contexts = new ArrayList<>(Arrays.asList(new ModuleContext().contexts()));
      contexts.add(SIMULATOR_CONTEXT);
      return contexts.toArray(new String[0]);
   }

   public SimMainImpl(final PlacementSolver cloudPlacementEngine,
                      final HubFinderRegistry hubFinderRegistry,
                      final List<PlacementHubFinder> finders) throws Exception {

      this.manager = new InventoryManager(cloudPlacementEngine);

      for (final PlacementHubFinder finder : finders) {
         hubFinderRegistry.registerHubFinder(finder);
      }
   }

   @Override
   public void setAuto(final boolean auto) {
      // Auto mode lives on the simulator owned by the inventory manager, not on this object.
      this.manager.getCloudSimulator().setAuto(auto);
   }

   @Override
   public void run() {
      manager.run();
   }

   @Override
   public CloudSimulator getCloudSimulator() {
      return manager.getCloudSimulator();
   }

   @Override
   public void setUp(final String templatePath, final String inventoryPath, final String scenarioPath) {
      // Loading follows immediately, so the files are read as soon as their paths are set and
      // before run can be called.
      manager.setUp(templatePath, inventoryPath, scenarioPath);
      manager.load();

   }

}
