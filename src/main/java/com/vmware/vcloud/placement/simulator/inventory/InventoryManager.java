/*
 * Drives a simulation from three XML resources. setUp stores their paths. load parses templates,
 * inventory and scenario with one configured XStream and builds the CloudSimulator. run turns the
 * scenario into events and plays them on that simulator, so it must come after load. A single
 * instanceMap lasts the manager's lifetime and is filled first by the inventory build and then by
 * scenario event building, so scenario entries can refer to objects the inventory created.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.thoughtworks.xstream.XStream;
import com.vmware.vcloud.placement.engine.api.PlacementSolver;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.event.EventQueue;

import java.util.HashMap;

public class InventoryManager {
   // paths of the template, inventory and scenario xml files
   private String templatePath;
   private String inventoryPath;
   private String scenarioPath;
   // class under which the infrastructure is built
   private InventoryProfile cloudProfile;
   // hashmap containing object blueprints indexed by their name
   private HashMap<String, Profile> templateMap;
   // hashmap containing all created objects that can be referenced
   private final HashMap<String, Object> instanceMap;
   // class under which the scenario events is built
   private ScenarioProfile scenario;
   // parser for xml files
   private final XStream xstream;
   // placement solver
   private final PlacementSolver solver;
   // Cloud Simulator instance to be built
   private CloudSimulator simulator;

   public InventoryManager(final PlacementSolver solver) {
      assert (solver != null);
      this.solver = solver;
      this.templateMap = new HashMap<>();
      this.instanceMap = new HashMap<>();
      this.xstream = new XStream();

   }

   public void setUp(final String tPath, final String iPath, final String sPath) {
      assert (tPath != null);
      assert (iPath != null);
      assert (sPath != null);
      this.templatePath = tPath;
      this.inventoryPath = iPath;
      this.scenarioPath = sPath;
   }

   /**
    * Returns the live map, so callers see and can change the registered instances.
    */
   public HashMap<String, Object> getInstanceMap() {
      return instanceMap;
   }

   /**
    * Maps XML element and attribute names onto the profile classes and fields, so these names must
    * match the ones used in the resources. Fields listed with useAttributeFor are read from
    * element attributes rather than from child elements.
    */
   private void configure() {
      addAlias(xstream, "TEMPLATES", InventoryTemplates.class);
      addAlias(xstream, "CLOUD", InventoryProfile.class);

      addAlias(xstream, "Datastore", DatastoreProfile.class);
      addAlias(xstream, "Host", HostProfile.class);
      addAlias(xstream, "Cluster", ClusterProfile.class);
      addAlias(xstream, "Connection", ConnectionProfile.class);
      addAlias(xstream, "VM", VMProfile.class);
      addAlias(xstream, "VDisk", VirtualDiskProfile.class);
      addAlias(xstream, "VmRuleGroup", VmRuleGroupProfile.class);

      xstream.aliasAttribute(InventoryProfile.class, "datastores", "DATASTORES");
      xstream.aliasAttribute(InventoryProfile.class, "clusters", "CLUSTERS");
      xstream.aliasAttribute(InventoryProfile.class, "connections", "CONNECTIONS");

      xstream.useAttributeFor(Profile.class, "name");
      xstream.useAttributeFor(Profile.class, "number");
      xstream.useAttributeFor(Profile.class, "template");
      xstream.useAttributeFor(Profile.class, "ref");
      xstream.useAttributeFor(Profile.class, "index");
      
      xstream.useAttributeFor(HostProfile.class, "cRef");
      xstream.useAttributeFor(HostProfile.class, "cIndex");
      
      xstream.useAttributeFor(VMProfile.class, "vmRuleGroup");

      xstream.aliasAttribute(ConnectionProfile.class, "datastore", "Datastore");
      xstream.aliasAttribute(ConnectionProfile.class, "host", "Host");
      xstream.aliasAttribute(ConnectionProfile.class, "cluster", "Cluster");
      xstream.aliasAttribute(ClusterProfile.class, "hosts", "Hosts");

      xstream.aliasAttribute(InventoryTemplates.class, "entities", "Entities");

      addAlias(xstream, "SCENARIOS", ScenarioProfile.class);
      xstream.aliasAttribute(ScenarioProfile.class, "events", "Events");
      addAlias(xstream, "Event", EventProfile.class);
      xstream.useAttributeFor(EventProfile.class, "timestamp");
   }

   /**
    * Besides setting the alias, allowTypeHierarchy makes XStream's type permissions accept the
    * class and its subclasses when deserializing.
    */
   private void addAlias(final XStream xStream, final String name, final Class className) {
      xStream.alias(name, className);
      xStream.allowTypeHierarchy(className);
   }

   public void load() {
      // configure runs on every load and must come before any fromXML call.
      configure();
      this.templateMap = InventoryTemplates.loadTemplates(templatePath, xstream);
      this.cloudProfile = InventoryProfile.loadInventory(inventoryPath, xstream);
      this.scenario = ScenarioProfile.loadScenario(scenarioPath, xstream);

      // Built only after templates are loaded, because inventory entries may name templates.
      this.simulator = cloudProfile.buildCloud(this.solver, this.instanceMap, this.templateMap);
   }

   public void run() {
      EventQueue queue = new EventQueue();
      // All scenario events are built here, before the queue runs, so entities created for events
      // are registered in instanceMap before any simulation step.
      queue.load(this.scenario.getInstances(this.instanceMap, this.templateMap));
      queue.run(this.simulator);

   }

   public CloudSimulator getCloudSimulator() {
      return simulator;
   }
}
