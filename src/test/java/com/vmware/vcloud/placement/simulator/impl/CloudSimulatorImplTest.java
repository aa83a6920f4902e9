/*
 * Tests the cloud simulator on the inventory that `InventoryManager` loads fresh for each test.
 * The tests cover deploy and release, disk placement with and without a caller-supplied map,
 * refusals reported as `PlacementSimulatorException` error codes, capacity statistics, topology
 * edits, host events, and the DOT and log reports. `get` fetches named inventory entities, and
 * `vm`, `disk` and `host` build fixtures. The static helpers and profile constants are also
 * imported by `PlacementFacadeImplTest`. From the assertions, the inventory has 3 clusters, 6
 * hosts and 3 datastores, with 48000 MHz and 81920 MB in total.
 */
package com.vmware.vcloud.placement.simulator.impl;

import static com.vmware.vcloud.placement.simulator.ProfileType.STORAGE_PROFILE_SILVER;
import static com.vmware.vcloud.placement.simulator.ResourceType.*;
import static com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.event.AddHostsToClusterEvent;
import com.vmware.vcloud.placement.simulator.event.ReleaseVMsEvent;
import com.vmware.vcloud.placement.simulator.event.RemoveHostsFromClusterEvent;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException.ErrorCode;
import com.vmware.vcloud.placement.simulator.inventory.InventoryManager;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CloudSimulatorImplTest {

   static final ProfileType ANY = ProfileType.STORAGE_PROFILE_ANY;
   static final ProfileType GOLD = ProfileType.STORAGE_PROFILE_GOLD;

   private InventoryManager manager;
   private CloudSimulator cloud;

   /**
    * A new manager per test keeps deploys and topology edits from leaking between tests.
    */
   @BeforeEach
   void load() {
      manager = new InventoryManager(problem -> null);
      manager.setUp("simulator-test/templates.xml", "simulator-test/inventory.xml",
            "simulator-test/empty-scenario.xml");
      manager.load();
      cloud = manager.getCloudSimulator();
      cloud.setAuto(true);
   }

   /**
    * The cast is unchecked. A key holding another type fails with `ClassCastException` where the
    * result is assigned, and an unknown key yields null.
    */
   @SuppressWarnings("unchecked")
   private <T> T get(String key) {
      return (T) manager.getInstanceMap().get(key);
   }

   /** Configured 2000 MHz / 4096 MB, limit (and so utilized) 1500 MHz / 3072 MB. */
   static VM vm(long cpuReserved, long memReserved, VirtualDisk... disks) {
      VM vm = new VM();
      vm.setConfiguredCapacity(2000, 4096);
      vm.setLimitCapacity(1500, 3072);
      // Reservations vary per test and drive admission. For example, 30000 MHz exceeds the 20000
      // MHz of c-1.
      vm.setReservedCapacity(cpuReserved, memReserved);
      for (VirtualDisk disk : disks) {
         vm.addVirtualDisk(disk);
      }
      return vm;
   }

   static VirtualDisk disk(long mb, ProfileType profile) {
      return new VirtualDisk(mb, profile);
   }

   /**
    * From the event test, the arguments are 10000 MHz, 16384 MB, hardware version 10 and 8 CPUs.
    */
   static Host host() {
      return new Host(10000, 16384, 10L, 8L);
   }

   /**
    * `assertThrows` fails the test if nothing is thrown or a different exception type escapes, so
    * only the error code is compared here.
    */
   static void assertCode(ErrorCode code, Executable call) {
      assertEquals(code, assertThrows(PlacementSimulatorException.class, call).getErrorCode());
   }

   @Test
   void deployWithoutDiskMapLetsClusterChooseThenReleaseEventFreesAll() {
      Cluster c1 = get("c-1");
      VirtualDisk a = disk(60000, ANY);
      VirtualDisk b = disk(50000, GOLD);
      VM vm = vm(1000, 2048, a, b);
      cloud.deployVm(vm, c1, null);

      // the disks do not fit on one 100000 MB datastore, and only c-1-h-2 sees two
      Host host = cloud.getHostForVm(vm);
      assertSame(get("c-1-h-2"), host);
      assertSame(c1, cloud.getClusterForVm(vm));
      Map<VirtualDisk, Datastore> placed = cloud.getDatastoresForVm(vm);
      // The two disks must land on different datastores, and both must be reachable from the
      // chosen host.
      assertNotSame(placed.get(a), placed.get(b));
      assertTrue(host.getConnectedDatastores().containsAll(placed.values()));
      assertEquals(1, cloud.getNumVms());
      // Storage use is 60000 + 50000 = 110000 MB.
      assertEquals(110000, cloud.getUtilizedCapacity(STORAGE));

      // Release through the event clears the host, the disks' datastores and the cluster's busy
      // flag. A second release then fails with `VM_NOT_FOUND`.
      new ReleaseVMsEvent(1, new ArrayList<>(List.of(vm))).run(cloud);
      assertNull(vm.getParentHost());
      assertNull(a.getParentDatastore());
      assertFalse(c1.isBusy());
      assertEquals(0, cloud.getNumVms());
      assertEquals(0, cloud.getUtilizedCapacity(STORAGE));
      assertCode(VM_NOT_FOUND, () -> cloud.releaseVm(vm));
   }

   @Test
   void deployWithDiskMapUsesItOnlyWhenItMatchesTheVm() {
      Datastore bronze = get("bronze");
      VirtualDisk a = disk(5000, ANY);
      VirtualDisk b = disk(3000, ANY);
      VM vm = vm(1000, 1024, a, b);
      Cluster old = get("old");
      // A map missing disk b, or holding a disk the VM lacks, gives `VDISK_NOT_FOUND`. A datastore
      // never added to the cloud gives `DATASTORE_NOT_FOUND`. None of these failures leaves the VM
      // deployed.
      assertCode(VDISK_NOT_FOUND, () -> cloud.deployVm(vm, old, new HashMap<>(Map.of(a, bronze))));
      assertCode(VDISK_NOT_FOUND, () -> cloud.deployVm(vm, old,
            new HashMap<>(Map.of(a, bronze, b, bronze, disk(1, ANY), bronze))));
      assertCode(DATASTORE_NOT_FOUND, () -> cloud.deployVm(vm, old,
            new HashMap<>(Map.of(a, bronze, b, new Datastore(9000, ANY)))));
      assertNull(vm.getParentHost());
      assertEquals(0, cloud.getNumVms());

      cloud.deployVm(vm, old, new HashMap<>(Map.of(a, bronze, b, bronze)));
      assertEquals(Map.of(a, bronze, b, bronze), cloud.getDatastoresForVm(vm));
      // Bronze holds 5000 + 3000 = 8000 MB.
      assertEquals(8000, bronze.getUtilizedCapacity());

      // admission counts the disk placed just before in the same call: 60000 + 50000 > 100000
      Datastore ds1 = get("ds-1");
      VM big = vm(1000, 1024, disk(60000, ANY), disk(50000, ANY));
      Map<VirtualDisk, Datastore> bothOnDs1 = new HashMap<>();
      big.getVirtualDisks().forEach(d -> bothOnDs1.put(d, ds1));
      assertCode(RESOURCE_NOT_ENOUGH, () -> cloud.deployVm(big, get("c-1"), bothOnDs1));
   }

   @Test
   void deployRefusesForeignClusterDeployedVmAndShortResources() {
      Cluster c1 = get("c-1");
      Cluster foreign = new Cluster();
      foreign.addHost(host());
      // `foreign` was never added to the cloud, so it is unknown even though it has a host.
      assertCode(CLUSTER_NOT_FOUND, () -> cloud.deployVm(vm(1000, 1024), foreign, null));
      VM vm = vm(1000, 1024);
      cloud.deployVm(vm, c1, null);
      assertCode(VM_ALREADY_DEPLOYED, () -> cloud.deployVm(vm, get("c-2"), null));
      // more than the cluster has free, more than any one host has free, a disk no datastore holds
      assertCode(RESOURCE_NOT_ENOUGH, () -> cloud.deployVm(vm(30000, 1024), c1, null));
      // 20000 MB fits c-1's 32768 MB total but not any single 16384 MB host.
      assertCode(RESOURCE_NOT_ENOUGH, () -> cloud.deployVm(vm(1000, 20000), c1, null));
      assertCode(RESOURCE_NOT_ENOUGH, () -> cloud.deployVm(vm(1000, 1024, disk(150000, ANY)), c1, null));
      // Only the first deploy counted; each refused deploy left nothing behind.
      assertEquals(1, cloud.getNumVms());
   }

   @Test
   void clusterPassesOverHostsThatCannotHoldAllDisks() {
      // a sees only a small gold datastore and b only an "any" one: each takes one disk, none both
      Host a = host();
      Host b = host();
      Cluster split = new Cluster();
      split.addHost(a);
      split.addHost(b);
      cloud.addCluster(split);
      Datastore gold = new Datastore(1000, GOLD);
      Datastore any = new Datastore(10000, ANY);
      cloud.addDatastore(gold);
      cloud.addDatastore(any);
      cloud.addConnectivity(gold, a);
      cloud.addConnectivity(any, b);
      Host bare = host();
      Cluster lone = new Cluster();
      lone.addHost(bare);
      cloud.addCluster(lone);

      assertCode(RESOURCE_NOT_ENOUGH, () -> cloud.deployVm(
            vm(1000, 1024, disk(100, GOLD), disk(5000, ANY)), split, null));
      // Old offers no gold datastore, and lone's only host has no datastore at all.
      assertCode(RESOURCE_NOT_ENOUGH,
            () -> cloud.deployVm(vm(1000, 1024, disk(100, GOLD)), get("old"), null));
      assertCode(RESOURCE_NOT_ENOUGH, () -> cloud.deployVm(vm(1000, 1024, disk(100, ANY)), lone, null));
      assertEquals(0, cloud.getNumVms());

      // A VM without disks needs no datastore, so lone accepts it.
      VM diskless = vm(1000, 1024);
      cloud.deployVm(diskless, lone, null);
      assertSame(bare, diskless.getParentHost());
      VirtualDisk goldDisk = disk(100, GOLD);
      // A VM with only a gold disk fits on host a, which reaches the gold datastore.
      cloud.deployVm(vm(1000, 1024, goldDisk), split, null);
      assertSame(gold, goldDisk.getParentDatastore());
   }

   @Test
   void capacityStatisticsFollowDeploysAndProfiles() {
      cloud.deployVm(vm(1000, 2048, disk(10000, ANY)), get("old"), null);

      // 48000 = 20000 + 20000 + 8000 MHz. Utilized and limit follow the VM's 1500 MHz limit, and
      // reserved follows its 1000 MHz reservation.
      assertEquals(48000, cloud.getTotalCapacity(CPU));
      assertEquals(1500, cloud.getUtilizedCapacity(CPU));
      assertEquals(1000, cloud.getReservedCapacity(CPU));
      assertEquals(1500, cloud.getLimitCapacity(CPU));
      assertEquals(48000 - 1500, cloud.getAvailableCapacity(CPU));
      assertEquals(3072, cloud.getUtilizedCapacity(MEM));
      // 81920 = 32768 + 32768 + 16384 MB.
      assertEquals(81920 - 3072, cloud.getAvailableCapacity(MEM));
      assertEquals(10000, cloud.getUtilizedCapacity(STORAGE));
      assertEquals(10000, cloud.getConfiguredCapacity(STORAGE));
      // 210000 is the 200000 MB gold plus the 20000 MB "any" storage, minus the 10000 MB disk.
      assertEquals(210000, cloud.getAvailableCapacity(STORAGE));

      assertEquals(20000, cloud.getTotalCapacityForProfile(ANY));
      assertEquals(10000, cloud.getUtilizedCapacityForProfile(ANY));
      assertEquals(10000, cloud.getConfiguredCapacityForProfile(ANY));
      assertEquals(10000, cloud.getAvailableCapacityForProfile(ANY));
      assertEquals(200000, cloud.getAvailableCapacityForProfile(GOLD));
      // No datastore carries the silver profile, so every per-profile query rejects it.
      assertCode(PROFILE_TYPE_NOT_FOUND, () -> cloud.getTotalCapacityForProfile(STORAGE_PROFILE_SILVER));
      assertCode(PROFILE_TYPE_NOT_FOUND, () -> cloud.getUtilizedCapacityForProfile(STORAGE_PROFILE_SILVER));
      assertCode(PROFILE_TYPE_NOT_FOUND, () -> cloud.getConfiguredCapacityForProfile(STORAGE_PROFILE_SILVER));
      assertCode(PROFILE_TYPE_NOT_FOUND, () -> cloud.getAvailableCapacityForProfile(STORAGE_PROFILE_SILVER));
      // NET has no total, and STORAGE has no reserved figure; both give `RESOURCE_TYPE_INVALID`.
      assertCode(RESOURCE_TYPE_INVALID, () -> cloud.getTotalCapacity(NET));
      assertCode(RESOURCE_TYPE_INVALID, () -> cloud.getReservedCapacity(STORAGE));
   }

   @Test
   void attachRemoveAndConnectRefuseBusyForeignOrDuplicateEntities() {
      Cluster old = get("old");
      Datastore bronze = get("bronze");
      Datastore ds1 = get("ds-1");
      Host h1 = get("c-1-h-1");
      VM vm = vm(1000, 1024, disk(1000, ANY));
      cloud.deployVm(vm, old, null);
      // While the VM runs on old, neither old, its datastore bronze, nor bronze's link to the VM's
      // host can be removed.
      assertCode(ENTITY_NOT_EMPTY, () -> cloud.removeCluster(old));
      assertCode(ENTITY_NOT_EMPTY, () -> cloud.removeDatastore(bronze));
      assertCode(ENTITY_NOT_EMPTY, () -> cloud.removeConnectivity(bronze, vm.getParentHost()));
      assertCode(CLUSTER_NOT_FOUND, () -> cloud.removeCluster(new Cluster()));
      assertCode(DATASTORE_NOT_FOUND, () -> cloud.removeDatastore(new Datastore(1, ANY)));
      assertCode(CLUSTER_ALREADY_ATTACHED, () -> cloud.addCluster(get("c-1")));
      assertCode(CONNECTION_ALREADY_EXISTS, () -> cloud.addConnectivity(ds1, h1));
      assertCode(CONNECTION_ALREADY_EXISTS, () -> cloud.addConnectivity(ds1, (Cluster) get("c-1")));
      assertCode(CONNECTION_NOT_FOUND, () -> cloud.removeConnectivity(bronze, h1));
      assertCode(DATASTORE_NOT_FOUND, () -> cloud.addConnectivity(new Datastore(1, ANY), h1));
      assertCode(HOST_NOT_FOUND, () -> cloud.addConnectivity(ds1, host()));
      // The refused calls left the counts at 3 clusters and 3 datastores.
      assertEquals(3, cloud.getNumClusters());
      assertEquals(3, cloud.getNumDatastores());

      cloud.releaseVm(vm);
      // Removing bronze also drops it from old's datastore list. Removing old then takes its 2
      // hosts, leaving 4.
      cloud.removeDatastore(bronze);
      assertTrue(old.getDatastores().isEmpty());
      cloud.removeCluster(old);
      assertEquals(2, cloud.getNumClusters());
      assertEquals(2, cloud.getNumDatastores());
      assertEquals(4, cloud.getNumHosts());
   }

   @Test
   void hostEventsUpdateClusterAndCloudTotals() {
      Cluster c1 = get("c-1");
      assertEquals(6, cloud.getNumHosts());
      assertEquals(48000, cloud.getTotalCapacity(CPU));
      Host x = new Host(4000, 8192, 8L, 4L);

      // Adding x raises the totals by its 4000 MHz and 8192 MB. The cluster version drops to x's
      // 8, while max CPUs stay at 8 because x has only 4. Removing x restores version 10.
      new AddHostsToClusterEvent(1, new ArrayList<>(List.of(x)), c1).run(cloud);
      assertEquals(7, cloud.getNumHosts());
      assertEquals(52000, cloud.getTotalCapacity(CPU));
      assertEquals(81920 + 8192, cloud.getTotalCapacity(MEM));
      assertEquals(8, c1.getHardwareVersion());
      assertEquals(8, c1.getMaxCpuNum());
      // A host attached to c-1 cannot also join c-2.
      assertCode(HOST_ALREADY_ATTACHED, () -> ((Cluster) get("c-2")).addHost(x));

      new RemoveHostsFromClusterEvent(2, new ArrayList<>(List.of(x)), c1).run(cloud);
      assertEquals(6, cloud.getNumHosts());
      assertEquals(48000, cloud.getTotalCapacity(CPU));
      assertEquals(10, c1.getHardwareVersion());

      VM vm = vm(1000, 1024);
      cloud.deployVm(vm, c1, null);
      // A host running a VM cannot be removed, and a host from another cluster is not found in
      // c-1.
      assertCode(ENTITY_NOT_EMPTY, () -> c1.removeHost(vm.getParentHost()));
      assertCode(HOST_NOT_FOUND, () -> c1.removeHost(get("c-2-h-1")));
   }

   /**
    * DOT node names use the compact id form, so expected strings must be built with the same
    * helper.
    */
   private static String id(UUID id) {
      return CloudSimulatorImpl.toCompactId(id);
   }

   @Test
   void dotSnapshotHoldsEveryClusterHostAndDatastore(@TempDir Path dir) throws Exception {
      VirtualDisk d = disk(1000, ANY);
      VM vm = vm(1000, 1024, d);
      Cluster old = get("old");
      cloud.deployVm(vm, old, null);
      Path out = dir.resolve("cloud.dot");
      cloud.printDotFile(out.toString());
      String dot = Files.readString(out);

      // Each cluster, host and datastore link must appear as an edge, and each datastore as a
      // labelled node.
      assertTrue(dot.startsWith("digraph cloud {") && dot.trim().endsWith("}"));
      for (Cluster c : cloud.getClusters().values()) {
         assertTrue(dot.contains("cloud -> cluster" + id(c.getId())));
         for (Host h : c.getHosts()) {
            assertTrue(dot.contains("cluster" + id(c.getId()) + " -> host" + id(h.getId())));
            for (Datastore ds : h.getConnectedDatastores()) {
               assertTrue(dot.contains("host" + id(h.getId()) + " -> datastore" + id(ds.getId())));
            }
         }
      }
      for (Datastore ds : cloud.getDatastores().values()) {
         assertTrue(dot.contains("datastore" + id(ds.getId()) + " [label="));
      }
      assertTrue(dot.contains("vm-" + id(vm.getId())) && dot.contains("vdisk-" + id(d.getId())));
      // available (total) in GHz and GB: 8000 - 1500 MHz, 16384 - 3072 MB
      assertTrue(dot.contains("cluster-" + id(old.getId()) + "|(6.5GHz, 13.312GB)\\n[8.0GHz, 16.384GB]"));
   }

   @Test
   void printInfoLogsEachHostUnderItsOwnCluster() {
      VM vm = vm(1000, 1024, disk(1000, ANY));
      cloud.deployVm(vm, get("old"), null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
      // `printInfo` logs through a logger named "simulator-test", so a handler on the
      // `java.util.logging` logger of that name captures it. `StreamHandler` buffers, so `flush`
      // must run before reading the stream.
      java.util.logging.Logger jul = java.util.logging.Logger.getLogger("simulator-test");
      jul.addHandler(handler);
      cloud.printInfo(new Logger("simulator-test"), LogLevel.VM);
      jul.removeHandler(handler);
      handler.flush();
      String log = out.toString();

      // The summary counts the whole cloud: 3 clusters, 6 hosts, 3 datastores and the one deployed
      // VM.
      assertTrue(log.contains("3 cluster, 6 hosts, 3 storages, 1 vms"));
      for (Cluster c : cloud.getClusters().values()) {
         for (Host h : c.getHosts()) {
            assertTrue(log.contains("[cluster " + c.getId() + "]==>[esxhost " + h.getId() + "]"));
         }
      }
      for (Datastore ds : cloud.getDatastores().values()) {
         assertTrue(log.contains("[datastore " + ds.getId() + "]"));
      }
      assertTrue(log.contains("==>[vmachine " + vm.getId() + "]"));
   }
}
