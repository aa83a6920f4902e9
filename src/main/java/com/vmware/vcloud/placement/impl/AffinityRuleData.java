/*
 * Holds an affinity rule's scope type, polarity, subject URIs and a subject-to-hub URI map, and
 * exposes them through the AffinityRule getters.
 */
package com.vmware.vcloud.placement.impl;

import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.AffinityScopeType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AffinityRuleData implements AffinityRule {

   final AffinityScopeType affinityScopeType;
   final AffinityPolarity polarity;
   final List<URI> subjects;
   /**
    * Maps subject URI to hub URI; never null, since both constructors fall back to an empty map.
    */
   final Map<URI, URI> subjectHubAssignments;
   
   public AffinityRuleData(AffinityScopeType affinityScopeType,
         AffinityPolarity polarity, List<URI> subjectObjects) {
      super();
      this.affinityScopeType = affinityScopeType;
      this.polarity = polarity;
      // The given list is kept by reference rather than copied, so later changes to it show
      // through getSubjects.
      this.subjects = subjectObjects;
      this.subjectHubAssignments = Collections.emptyMap();
   }

   /**
    * The subjects are copied into a list in their iteration order. The subject-to-hub map is
    * stored as given; a null map reads as empty.
    */
   public AffinityRuleData(AffinityScopeType affinityScopeType, AffinityPolarity polarity,
         Collection<URI> subjectObjects, Map<URI, URI> subjectHubAssignments) {
      this.affinityScopeType = affinityScopeType;
      this.polarity = polarity;
      this.subjects = new ArrayList<>(subjectObjects);
      this.subjectHubAssignments = subjectHubAssignments == null ? Collections.emptyMap() : subjectHubAssignments;
   }

   public AffinityScopeType getAffinityScopeType() {
      return affinityScopeType;
   }

   public AffinityPolarity getPolarity() {
      return polarity;
   }
   
   @Override
   public List<URI> getSubjects() {
      // Callers get a read-only view, which still reflects any change to the underlying list.
      return Collections.unmodifiableList(subjects);
   }

   @Override
   public Map<URI, URI> getSubjectHubAssignments() {
      // Returned as stored, so a map given to the second constructor is not wrapped.
      return subjectHubAssignments;
   }

   @Override
   public String toString() {
      // Hub assignments are left out of this text.
      return "AffinityRuleData [affinityScopeType=" + affinityScopeType
            + ", polarity=" + polarity + ", subjects=" + subjects + "]";
   }
   
}
