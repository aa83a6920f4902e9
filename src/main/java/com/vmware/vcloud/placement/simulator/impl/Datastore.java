/*
 * Models a storage unit of fixed total capacity that holds virtual disks and records which hosts
 * it is connected to. Utilized and configured space are sums over its disks, recomputed lazily
 * once deployVdisk or releaseVdisk sets updateFlag. deployVdisk admits a disk only if its profile
 * does not exceed the datastore's and its configured size fits in the space not yet configured,
 * whereas available capacity, which cluster placement reads, is total minus utilized.
 */
package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.ssdc.library.types.ManagedEntityStatus;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Datastore {
    private final HashSet<VirtualDisk> vdiskList = new HashSet<VirtualDisk>();
    private final HashSet<Host> connectedHosts = new HashSet<Host>();

    private final UUID datastoreId;

    private CloudSimulator parentCloud;

    private final long totalCapacityMB;
    private long utilizedCapacityMB;
    private long configuredCapacityMB;

    private final ProfileType profile;

    private boolean updateFlag;

    public Datastore(long capacityMB, ProfileType profileType) {
        datastoreId = UUID.randomUUID();
        totalCapacityMB = capacityMB;
        // False is correct at the start: with no disks the sums are already zero.
        updateFlag = false;
        profile = profileType;
    }

    public UUID getId() {
        return datastoreId;
    }

    public URI getUri() { return URI.create("moref://" + getId().toString() + "/Datastore#" + Cluster.vcId); }

    public boolean isBusy() { return !vdiskList.isEmpty(); }

    /**
     * Uses the cluster's shared thresholds on utilized space. Example: 1000 MB total and 700 used
     * gives 700 <= 700, so YELLOW.
     */
    public String getConfigStatus() {
        if (getTotalCapacity() * Cluster.RED_THRESHOLD <= getUtilizedCapacity())
            return ManagedEntityStatus.RED.toString();
        if (getTotalCapacity() * Cluster.YELLOW_THRESHOLD <= getUtilizedCapacity())
            return ManagedEntityStatus.YELLOW.toString();
        return ManagedEntityStatus.GREEN.toString();
    }

    public ProfileType getProfile() { return this.profile; }

    void setParentCloud(CloudSimulator cloud) { this.parentCloud = cloud; }

    /**
     * Detaches from every connected host, whose cluster then recomputes its storage, before
     * dropping the cloud link.
     */
    void removeParentCloud() {
        for (Host iter : connectedHosts) {
            iter.disconnectWithDatastore(this);
            if (iter.getParentCluster() != null) {
                iter.getParentCluster().requireUpdates();
            }
        }
        connectedHosts.clear();
        setParentCloud(null);
    }

    public CloudSimulator getParentCloud() { return this.parentCloud; }

    public int getNumVdisks() {
        return vdiskList.size();
    }

    public Set<VirtualDisk> getVirtualDisks() { return vdiskList; }

    void connectToHost(Host host) { connectedHosts.add(host); }

    void disconnectWithHost(Host host) {
        for (VirtualDisk iter : vdiskList) {
            // Refuses while any disk here belongs to a VM on that host, leaving the connection in
            // place.
            if (iter.getParentVm().getParentHost().equals(host))
                throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.ENTITY_NOT_EMPTY);
        }
        connectedHosts.remove(host);
    }

    public Set<Host> getConnectedHosts() { return connectedHosts; }

    private void updateStatistics() {
        if (updateFlag) {
            utilizedCapacityMB = 0;
            configuredCapacityMB = 0;

            for (VirtualDisk iter : vdiskList) {
                // Each disk adds both its utilized and its configured size.
                utilizedCapacityMB += iter.getUtilizedCapacity();
                configuredCapacityMB += iter.getConfiguredCapacity();
            }
            updateFlag = false;
        }
    }

    public long getTotalCapacity() {
        updateStatistics();
        return totalCapacityMB;
    }

    public long getUtilizedCapacity() {
        updateStatistics();
        return utilizedCapacityMB;
    }

    public long getConfiguredCapacity() {
        updateStatistics();
        return configuredCapacityMB;
    }

    public long getAvailableCapacity() {
        // Uses utilized size, while deployVdisk admits against configured size, so the two
        // measures differ when disks use less than they are configured for.
        return (getTotalCapacity() - getUtilizedCapacity());
    }

    //******************************
    //  VirtualDisk Management
    //******************************

    void deployVdisk(VirtualDisk vdisk) {
        // compareTo above zero means the disk asks for a higher profile than this datastore has.
        if (vdisk.getProfile().compareTo(getProfile()) > 0) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.PROFILE_TYPE_MISMATCH);
        }

        // Example: 1000 MB total with 700 configured admits a 300 MB disk, since 300 > 300 is
        // false, and rejects 301.
        if (vdisk.getConfiguredCapacity() > (getTotalCapacity() - getConfiguredCapacity())) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_NOT_ENOUGH);
        }

        // Both checks run before any change, so a rejected disk stays unlinked.
        vdisk.setParentDatastore(this);
        vdiskList.add(vdisk);
        // Flagged so the next read adds this disk to the sums.
        updateFlag = true;
    }

    void releaseVdisk(VirtualDisk vdisk) {
        vdisk.removeParentDatastore();
        vdiskList.remove(vdisk);
        updateFlag = true;
    }

    void printInfo(Logger logger, String prefix, LogLevel level) {
        logger.info("=----------------- datastore {0} has {1} vDisks -----------------",
                getId(), getNumVdisks());
        logger.info("{0}[datastore {1}]\t\t[STORAGE {2}/{3}]",
                prefix, getId(), getUtilizedCapacity(), getTotalCapacity());
        // Disk lines are printed only at VM level.
        if (level == LogLevel.VM) {
            for (VirtualDisk iter : vdiskList) {
                iter.printInfo(logger, "[datastore " + getId() + "]", level);
            }
        }
    }

}
