package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * Subjects to be placed together (affinity) or apart (anti-affinity) within a scope.
 */
public interface AffinityRule {

   AffinityScopeType getAffinityScopeType();

   AffinityPolarity getPolarity();

   Collection<URI> getSubjects();

   /**
    * Subjects of the rule already placed, by subject id to hub; never null.
    */
   Map<URI, URI> getSubjectHubAssignments();
}
