/*
 * Stand-in for the cell's reservation entity (com.vmware.vcloud.api.presentation.entity.reservation.Reservation).
 */
package com.vmware.vcloud.api.presentation.entity.reservation;

import java.net.URI;

/**
 * A reservation of a source item on a target.
 */
public interface Reservation {

    URI getSourceUri();

    URI getTargetUri();
}
