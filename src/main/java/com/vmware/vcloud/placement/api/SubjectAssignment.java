package com.vmware.vcloud.placement.api;

import java.net.URI;
import java.util.List;

/**
 * The hub chosen for one subject, with the fabric data of the hub's rank entries.
 */
public interface SubjectAssignment {

   /**
    * The id of the assigned subject.
    */
   URI getSubject();

   URI getHub();

   List<FabricData> getFabricData();
}
