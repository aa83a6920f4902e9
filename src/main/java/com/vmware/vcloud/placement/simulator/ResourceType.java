/*
 * Resource kinds that the CloudSimulator capacity queries are split by.
 */
package com.vmware.vcloud.placement.simulator;

public enum ResourceType {
    CPU,
    MEM,
    STORAGE,
    NET
};
