/*
 * Pairs a placement subject with the URI of the hub it is assigned to.
 */
package com.vmware.pbm.placement;

import java.net.URI;

public interface SubjectAssignment {
   PlacementSubject getSubject();

   URI getHub();
}
