package com.vmware.vcloud.placement.api;

/**
 * The scope an affinity rule applies in.
 */
public enum AffinityScopeType {
   HOST
}
