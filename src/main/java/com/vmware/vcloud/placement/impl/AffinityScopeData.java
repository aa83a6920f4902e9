/*
 * Holds an affinity scope: its AffinityScopeType plus a map from group name string to collections
 * of hub URIs, both fixed at construction and handed back by the getters and toString.
 */
package com.vmware.vcloud.placement.impl;

import com.vmware.vcloud.placement.api.AffinityScope;
import com.vmware.vcloud.placement.api.AffinityScopeType;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;

/**
 * A generic affinity scope to be used with the new placement engine classes.
 */
public class AffinityScopeData implements AffinityScope {

    final AffinityScopeType affinityScopeType;
    HashMap<String, Collection<URI>> affineHubGroups;

    public AffinityScopeData(AffinityScopeType affinityScopeType, HashMap<String, Collection<URI>> affineHubGroups) {
        this.affinityScopeType = affinityScopeType;
        this.affineHubGroups = affineHubGroups;
    }

    public AffinityScopeType getAffinityScopeType() {
        return affinityScopeType;
    }

    @Override
    public HashMap<String, Collection<URI>> getAffineHubGroups() {
        // Returns the stored map itself, not a copy, so a change made by one caller is seen by
        // every other holder of this scope.
        return affineHubGroups;
    }

    @Override
    public String toString() {
        return "AffinityScopeData [affinityScopeType=" + affinityScopeType + ", affineHubGroups=" + affineHubGroups
                + "]";
    }

}
