package com.vmware.vcloud.placement.requirements;

/**
 * How strongly a subject is drawn to, or kept from, the objects a requirement names.
 */
public enum AffinityType {
   STRONG_AFFINITY,
   STRONG_ANTI_AFFINITY,
   WEAK_AFFINITY
}
