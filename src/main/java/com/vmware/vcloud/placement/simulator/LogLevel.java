/*
 * Detail levels that callers pass to CloudSimulator.printInfo: cluster, host or VM.
 */
package com.vmware.vcloud.placement.simulator;

public enum LogLevel {
    CLUSTER,
    HOST,
    VM
};
