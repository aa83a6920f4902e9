/*
 * Immutable, serializable pairing of a placement subject with the hub URI it is assigned to, with
 * value equality on both parts so that assignments can be held in sets.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.PlacementSubject;
import com.vmware.pbm.placement.SubjectAssignment;

import java.io.Serializable;
import java.net.URI;

/**
* The default implementation of SubjectAssignment
*/

public class SubjectAssignmentData implements SubjectAssignment, Serializable {
   private static final long serialVersionUID = 1L;
   private final PlacementSubject subject;
   private final URI hub;

   public SubjectAssignmentData(PlacementSubject subject, URI hub) {
      // Rejecting nulls here lets hashCode, equals and toString dereference both fields without
      // checks.
      if (subject == null || hub == null) {
         throw new IllegalArgumentException("Invalid placement subject or hub");
      }

      this.subject = subject;
      this.hub = hub;
   }

   public PlacementSubject getSubject() {
      return subject;
   }

   public URI getHub() {
      return hub;
   }

   @Override
   public int hashCode() {
      // Mixes both hashes; for example, hub hash 2 and subject hash 5 give 31*2+5 = 67.
      return 31 * hub.hashCode() + subject.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // The classes must match exactly, so a subclass instance never equals an instance of this
      // class.
      if (obj == null || (getClass() != obj.getClass())) {
         return false;
      }

      SubjectAssignmentData other = ((SubjectAssignmentData) obj);
      return this.hub.equals(other.hub) &&
            this.subject.equals(other.subject);
   }

   @Override
   public String toString() {
      // Only the URI fragment is shown, so a hub ending in #ds1 prints as ds1 followed by the
      // subject, and a hub with no fragment prints null.
      return hub.getFragment() + ":" + subject;
   }
}
