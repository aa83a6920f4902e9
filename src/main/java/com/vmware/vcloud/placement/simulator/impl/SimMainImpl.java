package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubFinderRegistry;
import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.SimMain;
import com.vmware.vcloud.placement.simulator.inventory.InventoryManager;

import java.util.List;

/**
 * Entry point that builds the inventory manager around the solver and registers the hub finders.
 */
public class SimMainImpl implements SimMain {
   private final InventoryManager manager;
   private static final Logger logger = LoggerHelper.getLogger(SimMainImpl.class.getName());

   public SimMainImpl(final PlacementSolver cloudPlacementEngine,
                      final HubFinderRegistry hubFinderRegistry,
                      final List<PlacementHubFinder> finders) throws Exception {

      this.manager = new InventoryManager(cloudPlacementEngine);

      // Finders are registered in list order, after the manager exists.
      for (final PlacementHubFinder finder : finders) {
         hubFinderRegistry.registerHubFinder(finder);
      }
   }

   @Override
   public void setAuto(final boolean auto) {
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
      // Paths are recorded first, then the inventory is loaded at once, so setUp both configures
      // and populates the simulator.
      manager.setUp(templatePath, inventoryPath, scenarioPath);
      manager.load();

   }

}
