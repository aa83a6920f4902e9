/*
 * Runs the simulator end to end. The first test calls `main` on the sample configuration with
 * "auto" and captures messages from `SimMainImpl`'s logger. It then checks the final summary line
 * and the DOT snapshot written to cloud-state.dot in the working directory. `run` builds a Spring
 * context from `SimMainImpl.contexts()`, sets up and runs one scenario from simulator-engine/, and
 * returns the resulting cloud.
 */
package com.vmware.vcloud.placement.simulator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.SimMain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class SimMainImplTest {

   private static final String DIR = "simulator-engine/";

   /**
    * Only distinct matches are counted, so a node named twice in the snapshot counts once.
    */
   private static long count(String text, String regex) {
      Matcher matcher = Pattern.compile(regex).matcher(text);
      return matcher.results().map(MatchResult::group).distinct().count();
   }

   @Test
   void mainRunsTheSampleAndReportsTheFinalCloud() throws Exception {
      final Path dot = Path.of("cloud-state.dot");
      // The old snapshot is deleted first so a file left by an earlier run cannot satisfy the
      // checks.
      Files.deleteIfExists(dot);
      final List<String> report = new ArrayList<>();
      final Logger logger = Logger.getLogger(SimMainImpl.class.getName());
      final Handler handler = new Handler() {
         @Override
         public void publish(LogRecord record) {
            // `getMessage` gives the record's raw text without formatter output.
            report.add(record.getMessage());
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      };
      logger.addHandler(handler);
      try {
         SimMainImpl.main(new String[] {"simulator/templates.xml", "simulator/inventory.xml",
               "simulator/scenario.xml", "auto"});
      } finally {
         logger.removeHandler(handler);
      }

      // c-new, ds-new and extra-h come and go; app-2 is released.
      assertTrue(report.stream().anyMatch(line -> line.contains("has 2 cluster, 4 hosts, 2 storages, 6 vms")),
            String.join("\n", report));
      final String snapshot = Files.readString(dot);
      // Node names end in four hex digits, as in the compact ids.
      assertEquals(2, count(snapshot, "cluster[0-9a-f]{4} \\["));
      assertEquals(4, count(snapshot, "host[0-9a-f]{4} \\["));
      assertEquals(2, count(snapshot, "datastore[0-9a-f]{4} \\["));
      assertEquals(6, count(snapshot, "vm-[0-9a-f]{4}"));
      // ds-1 reaches all four hosts, ds-2 the two hosts of c-2.
      assertEquals(6, count(snapshot, "host[0-9a-f]{4} -> datastore[0-9a-f]{4}"));
   }

   private static CloudSimulator run(String scenario) {
      // Try-with-resources closes the context once the scenario has run.
      try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(SimMainImpl.contexts())) {
         final SimMain simMain = context.getBean(SimMain.class);
         simMain.setUp(DIR + "templates.xml", DIR + "inventory.xml", DIR + scenario);
         simMain.setAuto(true);
         simMain.run();
         return simMain.getCloudSimulator();
      }
   }

   @Test
   void deployPlacesEachVmOnAClusterWithRoomKeepingTheAntiAffinityGroupApart() {
      final CloudSimulator cloud = run("deploy.xml");

      // The four group VMs and "bare", a VM declared without disks.
      assertEquals(5, cloud.getNumVms());
      for (Cluster cluster : cloud.getClusters().values()) {
         // For each cluster, this counts the VMs across its hosts that belong to a rule group.
         final long groupVms = cluster.getHosts().stream().flatMap(host -> host.getVms().stream())
               .filter(vm -> vm.getVmRuleGroup() != null).count();
         // The small cluster's host has 500 MHz, less than one group VM's reservation.
         assertEquals(cluster.getNumHosts() == 1 ? 0 : 2, groupVms);
      }
   }
}
