/*
 * Immutable holder pairing a placed VM with the cluster assigned to it and an optional map from
 * its virtual disks to URIs; the facade always passes null for that map, so callers must handle a
 * null disk map.
 */
package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.vcloud.placement.simulator.SimulatorPlacementSolution;

import java.net.URI;
import java.util.Map;

public class SimulatorPlacementSolutionData
      implements SimulatorPlacementSolution {
   private final VM subjectVM;
   private final Cluster assignedCluster;
   private final Map<VirtualDisk, URI> virtualDiskMap;

   public SimulatorPlacementSolutionData(final VM vm,
                                         final Cluster cluster,
                                         final Map<VirtualDisk, URI> virtualDiskMap) {
      this.subjectVM = vm;
      this.assignedCluster = cluster;
      this.virtualDiskMap = virtualDiskMap;
   }

   @Override
   public VM getVM() {
      return this.subjectVM;
   }

   @Override
   public Cluster getAssignedCluster() {
      return this.assignedCluster;
   }

   @Override
   public Map<VirtualDisk, URI> getVirtualDiskMap() {
      return this.virtualDiskMap;
   }
}
