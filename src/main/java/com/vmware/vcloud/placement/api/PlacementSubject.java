package com.vmware.vcloud.placement.api;

import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;
import java.util.List;

/**
 * Something to be placed on a hub, with the requirements the hub must meet.
 */
public interface PlacementSubject {

   URI getId();

   PlacementSubjectType getType();

   List<Requirement<?>> getRequirements();

   /**
    * The URI the subject's reservation is known by; for a new subject it is the id.
    */
   URI getReservationUri();

   boolean isExistingSubject();
}
