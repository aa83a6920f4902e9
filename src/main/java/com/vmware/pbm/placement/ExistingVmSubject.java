/*
 * A placement subject that also exposes a URI identity, declared separately from
 * ExistingPlacementSubject.
 */
package com.vmware.pbm.placement;

import java.net.URI;

public interface ExistingVmSubject extends PlacementSubject {
   URI getIdentity();
}
