/*
 * Models a group of hosts that records which host each deployed VM runs on and serves summed CPU,
 * memory and storage figures for them. Every capacity getter goes through updateStatistics, which
 * rebuilds all totals from the hosts and their connected datastores only while updateFlag is set;
 * host changes and VM deploys or releases set that flag. deployVm first checks the cluster-wide
 * free CPU and memory, then simpleSelectHost scans the hosts from a random start for one with room
 * and with datastores for every disk, and the VM is recorded against that host. When host
 * membership changes the parent cloud is flagged too, since its totals are summed from its
 * clusters.
 */
package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.ssdc.library.types.ManagedEntityStatus;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.exception.PlacementSimulatorException;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Cluster {
    private final UUID clusterId;
    private final HashSet<Host> hosts = new HashSet<Host>();
    /**
     * Maps each VM deployed through deployVm to its host; releaseVm removes the entry, and isBusy
     * is true while any entry remains.
     */
    private final HashMap<VM, Host> vmToHostMap;
    // aggregated cpu related statistics:
    private long cpuTotalMHz;
    /**
     * Summed from the hosts' total capacity, so after each recompute it equals cpuTotalMHz.
     */
    private long cpuConfiguredMHz;
    private long cpuUsedMHz;
    private long cpuReservedMHz;
    private long cpuLimitMHz;
    // aggregated mem related statistics:
    private long memTotalMB;
    private long memConfiguredMB;
    private long memUsedMB;
    private long memReservedMB;
    private long memLimitMB;
    // other related statistics:
    private int numVms;
    /**
     * Lowest hardware version number among the hosts, or 100 when there are none.
     */
    private long hardwareVersion;
    /**
     * Largest CPU count of any single host, not a sum.
     */
    private long maxCpuNum;
    /**
     * Union of the datastores connected to the hosts, cleared and refilled on each recompute so a
     * shared datastore appears only once.
     */
    private final HashSet<Datastore> datastores = new HashSet<Datastore>();
    // aggregated storage related statistics:
    private long storageUsedMB;
    private long storageTotalMB;
    // the cloud this cluster belongs to, if any:
    private CloudSimulator parentCloud;

    /**
     * Fractions of total capacity at or above which getConfigStatus reports red or yellow;
     * Datastore.getConfigStatus reads the same values.
     */
    public static double RED_THRESHOLD = 0.9;
    public static double YELLOW_THRESHOLD = 0.7;
    /**
     * Appended after '#' in the URIs built by getUri here and by Datastore.getUri.
     */
    public static String vcId = "simvc";

    // statistics are recomputed lazily when this flag is set
    private boolean updateFlag;

    public Cluster() {
        vmToHostMap = new HashMap<VM, Host>();
        clusterId = UUID.randomUUID();
        // Starting flagged makes the first statistics read compute from the hosts.
        updateFlag = true;
    }

    /**
     * Also flags the parent cloud, whose totals are summed from its clusters.
     */
    public void requireUpdates() {
        updateFlag = true;
        if (parentCloud instanceof CloudSimulatorImpl) {
            ((CloudSimulatorImpl) parentCloud).requireUpdates();
        }
    }

    public boolean isBusy() {
        // True while a VM deployed here has not yet been released.
        return !vmToHostMap.keySet().isEmpty();
    }

    void setParentCloud(CloudSimulator cloud) { this.parentCloud = cloud; }

    // clear the connections of all hosts, then detach from the parent cloud
    void removeParentCloud() {
        // Host connections are cleared before the cloud link is dropped.
        for (Host iter : hosts) {
            iter.clearConnections();
        }
        setParentCloud(null);
    }

    public String getName() {
        return "hub";
    }

    public Long getHardwareVersion() {
        updateStatistics();
        return hardwareVersion;
    }

    public Long getMaxCpuNum() {
        updateStatistics();
        return maxCpuNum;
    }

    public String getConfigStatus() {
        // CPU and memory are tested separately, either one crossing a threshold sets the status,
        // and red is tested first. Example: 10000 MHz total and 9000 used gives 10000 * 0.9 = 9000
        // <= 9000, so RED.
        if (getTotalCapacity(ResourceType.CPU) * RED_THRESHOLD <= getUtilizedCapacity(ResourceType.CPU) ||
                getTotalCapacity(ResourceType.MEM) * RED_THRESHOLD <= getUtilizedCapacity(ResourceType.MEM))
            return ManagedEntityStatus.RED.toString();
        if (getTotalCapacity(ResourceType.CPU) * YELLOW_THRESHOLD <= getUtilizedCapacity(ResourceType.CPU) ||
                getTotalCapacity(ResourceType.MEM) * YELLOW_THRESHOLD <= getUtilizedCapacity(ResourceType.MEM))
            return ManagedEntityStatus.YELLOW.toString();
        return ManagedEntityStatus.GREEN.toString();
    }

    public CloudSimulator getParentCloud() { return this.parentCloud; }

    Host getHostForVm(VM vm) { return vmToHostMap.get(vm); }

    public UUID getId() {
        return clusterId;
    }

    public URI getUri() {
        return URI.create("moref://" + getId().toString() + "/ResourcePool#" + vcId);
    }

    public int getNumVms() {
        updateStatistics();
        return numVms;
    }

    public int getNumHosts() {
        return hosts.size();
    }

    public void addHost(Host host) {
        if (host == null) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.INPUT_INVALID);
        }
        // A host joins only one cluster at a time and must carry no load; all checks run before
        // any state changes, so a rejected host is left untouched.
        if (host.getParentCluster() != null) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.HOST_ALREADY_ATTACHED);
        }
        if (host.isBusy()) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.ENTITY_NOT_EMPTY);
        }
        // link cluster and host
        host.setParentCluster(this);
        hosts.add(host);

        // The cluster totals, and through requireUpdates the parent cloud's, must be rebuilt to
        // include the new host.
        requireUpdates();
    }

    public void removeHost(Host host) {
        if (host == null) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.INPUT_INVALID);

        }
        // Identity comparison: the host must belong to this very cluster.
        if (host.getParentCluster() != this) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.HOST_NOT_FOUND);
        }
        if (host.isBusy()) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.ENTITY_NOT_EMPTY);
        }

        host.removeParentCluster();
        hosts.remove(host);

        requireUpdates();
    }

    public Set<Host> getHosts() {
        // Returns the internal set itself, so changes made through it skip the checks and the
        // update flag of addHost and removeHost.
        return hosts;
    }

    public Set<Datastore> getDatastores() {
        // The refresh comes first because the datastore set is only filled during a recompute.
        updateStatistics();
        return datastores;
    }

    public Set<URI> getDatastoreURIs() {
        HashSet<URI> uris = new HashSet<URI>();
        for (Datastore datastore : getDatastores())
            uris.add(datastore.getUri());
        return uris;
    }

    public List<Pair<String, Long>> getStorageTierAndCapacity() {
        List<Pair<String, Long>> storageList = new LinkedList<Pair<String, Long>>();
        // Groups datastores by the string form of their profile and sums their free space (total
        // minus utilized). Example: two datastores of one profile with 100 and 50 MB free give a
        // single pair with 150.
        HashMap<String, Long> storageMap = new HashMap<String, Long>();
        for (Datastore datastore : getDatastores()) {
            if (storageMap.containsKey(datastore.getProfile().toString())) {
                storageMap.put(datastore.getProfile().toString(),
                        datastore.getAvailableCapacity() + storageMap.get(datastore.getProfile().toString()));
            } else {
                storageMap.put(datastore.getProfile().toString(), datastore.getAvailableCapacity());
            }
        }
        // List order follows HashMap iteration and is not fixed.
        for (String type : storageMap.keySet())
            storageList.add(new Pair<String, Long>(type, storageMap.get(type)));
        return storageList;
    }

    //******************************
    //  VM & VM Disk Management
    //******************************

    Map<VirtualDisk, Datastore> deployVm(VM vm) {
        // Quick reject on cluster-wide free capacity; a single host must still hold the whole
        // reservation, which simpleSelectHost checks.
        if ((vm.getReservedCapacity(ResourceType.CPU) > getAvailableCapacity(ResourceType.CPU)) ||
                (vm.getReservedCapacity(ResourceType.MEM) > getAvailableCapacity(ResourceType.MEM))) {
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_NOT_ENOUGH);
        }
        // simpleSelectHost fills this with a datastore for each disk when some disk had none; it
        // stays empty when every disk already had one. This method does not deploy the disks
        // itself.
        HashMap<VirtualDisk, Datastore> vdiskMap = new HashMap<VirtualDisk, Datastore>();
        Host candidateHost = simpleSelectHost(vm, vdiskMap);
        // the final result is here, try to add "vm" to "candidateHost"
        candidateHost.deployVm(vm);
        // Recorded only after the host accepted the VM, so a failing host.deployVm leaves the map
        // unchanged.
        vmToHostMap.put(vm, candidateHost);
        // Only this cluster's flag is set here, not the parent cloud's.
        updateFlag = true;
        return vdiskMap;
    }


    void releaseVm(VM vm) {
        // The VM must have been deployed here; an unknown VM gives null and the next call throws
        // NullPointerException.
        Host candidateHost = vmToHostMap.get(vm);
        candidateHost.releaseVm(vm);
        vmToHostMap.remove(vm);
        updateFlag = true;
    }

    private void updateStatistics() {
        if (updateFlag) {
            // Every total is reset before summing so repeated recomputes do not accumulate.
            cpuTotalMHz = 0;
            cpuConfiguredMHz = 0;
            cpuUsedMHz = 0;
            cpuLimitMHz = 0;
            cpuReservedMHz = 0;

            memTotalMB = 0;
            memConfiguredMB = 0;
            memUsedMB = 0;
            memLimitMB = 0;
            memReservedMB = 0;

            storageTotalMB = 0;
            storageUsedMB = 0;

            numVms = 0;

            maxCpuNum = 0;
            // Starts high so the first host's version replaces it and the loop keeps the minimum.
            hardwareVersion = 100;

            datastores.clear();

            for (Host iter : hosts) {
                cpuTotalMHz += iter.getTotalCapacity(ResourceType.CPU);
                cpuConfiguredMHz += iter.getTotalCapacity(ResourceType.CPU);
                cpuUsedMHz += iter.getUtilizedCapacity(ResourceType.CPU);
                cpuReservedMHz += iter.getReservedCapacity(ResourceType.CPU);
                cpuLimitMHz += iter.getLimitCapacity(ResourceType.CPU);

                memTotalMB += iter.getTotalCapacity(ResourceType.MEM);
                memConfiguredMB += iter.getTotalCapacity(ResourceType.MEM);
                memUsedMB += iter.getUtilizedCapacity(ResourceType.MEM);
                memReservedMB += iter.getReservedCapacity(ResourceType.MEM);
                memLimitMB += iter.getLimitCapacity(ResourceType.MEM);

                numVms += iter.getNumVms();

                // maxCpuNum keeps the largest CPU count; hardwareVersion keeps the smallest
                // version number.
                maxCpuNum = (maxCpuNum > iter.getNumCpus()) ? maxCpuNum : iter.getNumCpus();
                hardwareVersion = (hardwareVersion > iter.getHardwareVersionNumber()) ? iter.getHardwareVersionNumber() : hardwareVersion;
                for (Datastore datastore : iter.getConnectedDatastores()) {
                    datastores.add(datastore);
                }
            }

            // Storage is summed over the deduplicated set after the host loop. Example: two hosts
            // sharing one 500 MB datastore add 500, not 1000.
            for (Datastore datastore : datastores) {
                storageUsedMB += datastore.getUtilizedCapacity();
                storageTotalMB += datastore.getTotalCapacity();
            }
            // Cleared last so later reads reuse these values until something sets the flag again.
            updateFlag = false;
        }
    }

    //*************************************
    //  Basic VM Placement Policy
    //*************************************

    // the input is a VM with specific CPU/MEM/Storage requirements
    // the output is a Host, if that VM can be placed inside this cluster; otherwise an exception is thrown
    private Host simpleSelectHost(VM vm, HashMap<VirtualDisk, Datastore> vdiskMap) {
        Host selectedHost = null;

        // 1. collect mounted storage
        HashSet<Datastore> connectedDatastores = new HashSet<Datastore>();
        // If any disk lacks a datastore, the set is emptied and all disks are placed afresh in
        // step 2.2.2; otherwise it holds each disk's current datastore.
        for (VirtualDisk vdisk : vm.getVirtualDisks()) {
            if (vdisk.getParentDatastore() == null) {
                connectedDatastores.clear();
                break;
            } else {
                connectedDatastores.add(vdisk.getParentDatastore());
            }
        }
        // 2. simply traverse over all hosts inside this cluster
        HashMap<Datastore, Long> tempMap = new HashMap<Datastore, Long>();
        // Seeded from the clock so calls start the scan at varying hosts. At least one host is
        // needed: with none, nextInt(0) throws IllegalArgumentException.
        Random rand = new Random(System.currentTimeMillis());
        int offset = rand.nextInt(hosts.size());
        Host[] hostsArray = new Host[hosts.size()];
        hosts.toArray(hostsArray);
        for (int i = 0; i < hosts.size(); i++) {
            // The modulo wraps the index so each host is visited once. Example: 3 hosts and offset
            // 2 visit indexes 2, 0, 1.
            Host curHost = hostsArray[(offset + i)%hosts.size()];
            // 2.1 check sufficient CPU and MEM
            if (curHost.getAvailableCapacity(ResourceType.CPU) <= vm.getReservedCapacity(ResourceType.CPU) ||
                    curHost.getAvailableCapacity(ResourceType.MEM) <= vm.getReservedCapacity(ResourceType.MEM)) {
                // The test is strict: a host whose free CPU equals the VM's reservation is
                // skipped, e.g. 2000 MHz free for a 2000 MHz reservation.
                continue;
            }
            // 2.2 check storage
            if (!connectedDatastores.isEmpty()) {
                // 2.2.1 if all vDisks already have a datastore, the host must be connected to all of them
                if (curHost.getConnectedDatastores().containsAll(connectedDatastores)) {
                    // In this branch vdiskMap stays empty, since the disks keep their datastores.
                    selectedHost = curHost;
                    break;
                } else {
                    continue;
                }
            }
            // 2.2.2 simple storage check - place each vDisk on a connected datastore with enough space,
            //          starting from a random datastore; the temp map tracks space already
            //          assigned on each datastore for this VM, and a host with no datastore
            //          cannot hold its disks
            if (curHost.getConnectedDatastores().isEmpty() && !vm.getVirtualDisks().isEmpty()) {
                // The bound given to rand.nextInt below must be positive, so a host with no
                // datastores is skipped here when the VM has disks.
                continue;
            }
            // Both maps are reset for each host so assignments from a rejected host do not carry
            // over.
            tempMap.clear();
            vdiskMap.clear();
            for (Datastore d: curHost.getConnectedDatastores()) {
                tempMap.put(d, 0L);
            }
            for (VirtualDisk vdisk : vm.getVirtualDisks()) {
                // Each disk starts its search at its own random position among the host's
                // datastores.
                int doffset = rand.nextInt(curHost.getConnectedDatastores().size());
                Datastore[] datastoresArray = new Datastore[curHost.getConnectedDatastores().size()];
                curHost.getConnectedDatastores().toArray(datastoresArray);

                for (int j = 0; j < curHost.getConnectedDatastores().size(); j++) {
                    Datastore datastore = datastoresArray[(doffset + j) % datastoresArray.length];
                    // Strict comparison against the datastore's free space minus what this VM
                    // already claimed there. Example: 100 MB available, 60 MB already assigned and
                    // a 40 MB disk gives 100 > 100, which is false, so the next datastore is
                    // tried. A datastore whose profile is below the disk's is passed over.
                    if (vdisk.getProfile().compareTo(datastore.getProfile()) <= 0
                            && datastore.getAvailableCapacity() > (vdisk.getConfiguredCapacity() + tempMap.get(datastore))) {
                        // Counting the claimed space lets later disks of the same VM see what
                        // earlier ones took on this datastore.
                        tempMap.put(datastore, tempMap.get(datastore) + vdisk.getConfiguredCapacity());
                        vdiskMap.put(vdisk, datastore);
                        break;
                    }
                }
            }
            // 2.2.3 if not all vDisks have a datastore attached, continue finding a new host
            if (vdiskMap.keySet().size() != vm.getVirtualDisks().size()) {
                // One disk without a fitting datastore rejects the whole host; the partly filled
                // maps are cleared at the next host.
                continue;
            }
            selectedHost = curHost;
            break;
        }

        if (selectedHost == null) {
            // Reached when no host passed every check.
            throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_NOT_ENOUGH);
        }

        return selectedHost;
    }

    public long getTotalCapacity(ResourceType resourceType) {
        updateStatistics();
        // STORAGE is served here and in getUtilizedCapacity, hence also by getAvailableCapacity,
        // while the configured, reserved and limit getters throw for it.
        switch (resourceType) {
            case CPU:
                return cpuTotalMHz;
            case MEM:
                return memTotalMB;
            case STORAGE:
                return storageTotalMB;
            default:
                throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_TYPE_INVALID);
        }
    }

    public long getConfiguredCapacity(ResourceType resourceType) {
        updateStatistics();
        switch (resourceType) {
            case CPU:
                return cpuConfiguredMHz;
            case MEM:
                return memConfiguredMB;
            default:
                throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_TYPE_INVALID);
        }
    }

    public long getUtilizedCapacity(ResourceType resourceType) {
        updateStatistics();
        switch (resourceType) {
            case CPU:
                return cpuUsedMHz;
            case MEM:
                return memUsedMB;
            case STORAGE:
                return storageUsedMB;
            default:
                throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_TYPE_INVALID);
        }
    }

    public long getReservedCapacity(ResourceType resourceType) {
        updateStatistics();
        switch (resourceType) {
            case CPU:
                return cpuReservedMHz;
            case MEM:
                return memReservedMB;
            default:
                throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_TYPE_INVALID);
        }
    }

    public long getLimitCapacity(ResourceType resourceType) {
        updateStatistics();
        switch (resourceType) {
            case CPU:
                return cpuLimitMHz;
            case MEM:
                return memLimitMB;
            default:
                throw new PlacementSimulatorException(PlacementSimulatorException.ErrorCode.RESOURCE_TYPE_INVALID);
        }
    }

    public long getAvailableCapacity(ResourceType resourceType) {
        // Free capacity is total minus utilized, not minus reserved; for a type the total getter
        // rejects, the exception comes from there.
        return getTotalCapacity(resourceType) - getUtilizedCapacity(resourceType);
    }

    // for visualization during running
    void printInfo(Logger logger, String prefix, LogLevel level) {
        logger.info("=------------- cluster {0} has {1} host, {2} vms------------",
                getId(), getNumHosts(), getNumVms());
        logger.info("[cluster {0}]\t\t[CPU {1}({2}~{3})/{4}]\t\t[MEM {5}({6}~{7})/{8}]",
                getId(), getUtilizedCapacity(ResourceType.CPU),
                getReservedCapacity(ResourceType.CPU), getLimitCapacity(ResourceType.CPU),
                getTotalCapacity(ResourceType.CPU), getUtilizedCapacity(ResourceType.MEM),
                getReservedCapacity(ResourceType.MEM), getLimitCapacity(ResourceType.MEM),
                getTotalCapacity(ResourceType.MEM));
        // Per-host details are logged only at VM or HOST level; other levels print just the two
        // cluster lines.
        if (level == LogLevel.VM || level == LogLevel.HOST) {
            for (Host iter : hosts) {
                iter.printInfo(logger, "[cluster " + getId() + "]", level);
            }
        }
    }
}
