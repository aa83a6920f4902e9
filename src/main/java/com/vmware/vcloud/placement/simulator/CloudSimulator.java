/*
 * Defines the cloud model that the event simulator acts on: a registry of clusters and datastores,
 * capacity queries by resource type or storage profile, topology edits, VM deploy and release, and
 * state dumps. Events call its mutators in timestamp order, and each change is followed by
 * printDotFile. DeployVMsEvent first asks the facade from getPlacementFacade for placements. It
 * then turns datastore URIs into objects through getDatastores before it calls deployVm.
 */
package com.vmware.vcloud.placement.simulator;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Datastore;
import com.vmware.vcloud.placement.simulator.impl.Host;
import com.vmware.vcloud.placement.simulator.impl.VM;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;

import java.net.URI;
import java.util.Map;

public interface CloudSimulator {
    // get all the resource related information from the cloud
    
    public PlacementFacade getPlacementFacade();

    public long getTotalCapacity(ResourceType resourceType);
    
    public long getTotalCapacityForProfile(ProfileType profileType);

    public long getConfiguredCapacity(ResourceType resourceType);
    
    public long getConfiguredCapacityForProfile(ProfileType profileType);

    public long getUtilizedCapacity(ResourceType resourceType);

    public long getUtilizedCapacityForProfile(ProfileType profileType);
    
    public long getReservedCapacity(ResourceType resourceType);

    public long getLimitCapacity(ResourceType resourceType);

    public long getAvailableCapacity(ResourceType resourceType);

    public long getAvailableCapacityForProfile(ProfileType profileType);

    Map<URI, Cluster> getClusters();
    Map<URI, Datastore> getDatastores();
    Cluster getCluster(URI clusterId);
    int getNumVms();
    int getNumHosts();
    int getNumDatastores();
    int getNumClusters();
    

    public void addCluster(Cluster cluster);
    public void removeCluster(Cluster cluster);
    public void addDatastore(Datastore datastore);
    public void removeDatastore(Datastore datastore);
    
    /**
     * DeployVMsEvent passes null for vDiskMap when a placement has no disk map. Otherwise each
     * disk maps to whatever getDatastores returned for its URI.
     */
    public void deployVm(VM vm, Cluster assignedCluster,
            Map<VirtualDisk, Datastore> vDiskMap);
    public void releaseVm(VM vm);
    
    // new connection between datastore and host
    public void addConnectivity(Datastore datastore, Host host);
    // new connectivity between datastore and cluster
    public void addConnectivity(Datastore datastore, Cluster cluster);
    public void removeConnectivity(Datastore datastore, Host host);
    public void removeConnectivity(Datastore datastore, Cluster cluster);
    
    public void printInfo(Logger logger, LogLevel logLevel);
    
    Cluster getClusterForVm(VM vm);
    Host getHostForVm(VM vm);
    Map<VirtualDisk, Datastore> getDatastoresForVm(VM vm);
    
    /**
     * Events always call this with the fixed name cloud-state.dot.
     */
    public void printDotFile(String dotOutFile);

    /**
     * When this is false, Event.printDotFile blocks on standard input before each dump, so the run
     * advances one change at a time.
     */
    public void setAuto(boolean inMode);
    public boolean getAuto();
    
}
