package com.vmware.vcloud.placement.api;

/**
 * Whether an affinity rule keeps its subjects together or apart.
 */
public enum AffinityPolarity {
   AFFINITY,
   ANTI_AFFINITY
}
