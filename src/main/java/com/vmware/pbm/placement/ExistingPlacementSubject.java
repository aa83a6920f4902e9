/*
 * A placement subject that additionally exposes a URI identity.
 */
package com.vmware.pbm.placement;

import java.net.URI;

public interface ExistingPlacementSubject extends PlacementSubject {
   URI getIdentity();
}
