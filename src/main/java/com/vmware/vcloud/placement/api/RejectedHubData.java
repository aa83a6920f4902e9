/*
 * Record of a hub refused for a subject, holding the subject id, the hub, the reason and the
 * refusing fabric's data. Through RejectedHub only the hub and the message can be read; the
 * subject id and fabric data show only in toString.
 */
package com.vmware.vcloud.placement.api;

import java.net.URI;

/**
 * A rejected hub. The fabric data of the rejecting fabric may be null.
 */
public class RejectedHubData implements RejectedHub {

   private final URI subjectId;
   private final URI hub;
   private final LocalizableMessage rejectionMessage;
   private final FabricData fabricData;

   public RejectedHubData(URI subjectId, URI hub, LocalizableMessage rejectionMessage, FabricData fabricData) {
      this.subjectId = subjectId;
      this.hub = hub;
      this.rejectionMessage = rejectionMessage;
      this.fabricData = fabricData;
   }

   @Override
   public URI getHub() {
      return hub;
   }

   @Override
   public LocalizableMessage getRejectionMessage() {
      return rejectionMessage;
   }

   @Override
   public String toString() {
      // A null fabricData prints as null.
      return "RejectedHubData [subjectId=" + subjectId + ", hub=" + hub + ", rejectionMessage="
            + rejectionMessage + ", fabricData=" + fabricData + "]";
   }
}
