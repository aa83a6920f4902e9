/*
 * Record of the hub chosen for one subject, with the subject's reservation URI and the fabric data
 * of the hub's rank entries. getSubject returns the subject id, and the reservation URI can be
 * read only through toString.
 */
package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.List;

/**
 * A subject assignment. The fabric data list is kept as given.
 */
public class SubjectAssignmentData implements SubjectAssignment {

   private final URI subject;
   private final URI reservationUri;
   private final URI hub;
   private final List<FabricData> fabricData;

   public SubjectAssignmentData(URI subjectId, URI reservationUri, URI hub, List<FabricData> fabricData) {
      this.subject = subjectId;
      this.reservationUri = reservationUri;
      this.hub = hub;
      this.fabricData = fabricData;
   }

   @Override
   public URI getSubject() {
      return subject;
   }

   @Override
   public URI getHub() {
      return hub;
   }

   @Override
   public List<FabricData> getFabricData() {
      // Returns the caller's list itself, so edits made by either side are shared.
      return fabricData;
   }

   @Override
   public String toString() {
      return "SubjectAssignmentData [subject=" + subject + ", reservationUri=" + reservationUri
            + ", hub=" + hub + ", fabricData=" + fabricData + "]";
   }
}
