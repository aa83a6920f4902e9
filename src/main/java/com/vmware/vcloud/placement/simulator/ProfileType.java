/*
 * Storage profile tiers that the per-profile capacity queries of CloudSimulator take.
 */
package com.vmware.vcloud.placement.simulator;

public enum ProfileType {
    STORAGE_PROFILE_ANY, 
    STORAGE_PROFILE_SILVER, 
    STORAGE_PROFILE_GOLD
};
