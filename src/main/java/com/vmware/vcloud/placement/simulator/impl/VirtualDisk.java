package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.placement.simulator.LogLevel;
import com.vmware.vcloud.placement.simulator.ProfileType;

import java.util.UUID;

/**
 * This class represents a VirtualDisk in simulator
 * It is attached to a VM and placed on a Datastore
 */

public class VirtualDisk {
    /**
     * Random per instance; without an equals override, disk identity is object identity.
     */
    private UUID virtualDiskId = UUID.randomUUID();
    private long configuredCapacity;
    private long usedCapacity;
    private ProfileType profile;
    private VM parentVm;
    private Datastore parentDatastore;

    public VirtualDisk(long capacity, ProfileType type) {
        configuredCapacity = capacity;
        // Used capacity starts equal to configured and nothing here changes it, so a disk always
        // counts as fully used.
        usedCapacity = configuredCapacity;
        profile = type;
    }
    
    /**
     * isDeployed
     * @return boolean
     */
    public boolean isDeployed() {
        // Means placed on a datastore, independent of whether a VM holds the disk.
        return parentDatastore != null;
    }

    /**
     * get diskId
     * @return UUID
     */
    public UUID getId() {
        return virtualDiskId;
    }
    
    /**
     * set parent vm
     * @param vm
     */
    void setParentVm(VM vm) {
        // Package-private so that only VM.addVirtualDisk and removeVirtualDisk set the link,
        // keeping both sides consistent.
        parentVm = vm;
    }
    
    /**
     * remove parent vm
     */
    void removeParentVm(){
       setParentVm(null);
    }
    
    /**
     * getProfile
     * @return ProfileType
     */
    public ProfileType getProfile(){
       return profile;
    }
    
    /**
     * setDatastore
     * @param store
     */
    void setParentDatastore(Datastore store){
        parentDatastore = store;
    }
    
    /**
     * remove parent Datastore
     */
    void removeParentDatastore(){
        setParentDatastore(null);
    }
    
    /**
     * getConfiguredCapacity
     * @return long
     */
    public long getConfiguredCapacity(){
        return configuredCapacity;
    }
    
    /**
     * getUtilizedCapacity
     * @return long
     */
    public long getUtilizedCapacity(){
       return usedCapacity;
    }
    
    /**
     * getParentVm
     * @return VM
     */
    public VM getParentVm(){
        return parentVm;
    }
    
    /**
     * getParentDatastore
     * @return Datastore
     */
    public Datastore getParentDatastore(){
        return parentDatastore;
    }
    
    /**
     * printInfo logs the information of this object
     * @param logger
     * @param prefix
     * @param level
     */
    public void printInfo(Logger logger, String prefix, LogLevel level){
       if (level == LogLevel.VM){
          // The disk must be attached to a VM, or getParentVm() is null and this throws.
          logger.info("{0}==>[vm {1}]==>[vdisk {2}]\t\t[STORAGE {3}]]",
                prefix, this.getParentVm().getId(), this.getId(),
                this.getConfiguredCapacity());
       }
    }
}
