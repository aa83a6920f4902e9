package com.vmware.vcloud.placement.api;

import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;
import java.util.List;
import java.util.Objects;

/**
 * A placement subject. Two subjects are equal when their id and type are, so a subject built
 * again from the same input finds the assignments keyed by the first one.
 */
public class PlacementSubjectData implements PlacementSubject {

   private final URI id;
   private final PlacementSubjectType type;
   private final List<Requirement<?>> requirements;
   private final boolean existingSubject;
   private final URI reservationUri;

   /**
    * A new subject, whose reservation URI is its id.
    */
   public PlacementSubjectData(URI id, PlacementSubjectType type, List<Requirement<?>> requirements) {
      this(id, type, requirements, false, id);
   }

   /**
    * The requirements list is kept as given, not copied.
    */
   public PlacementSubjectData(URI id, PlacementSubjectType type, List<Requirement<?>> requirements,
         boolean isExistingSubject, URI reservationUri) {
      this.id = id;
      this.type = type;
      this.requirements = requirements;
      this.existingSubject = isExistingSubject;
      this.reservationUri = reservationUri;
   }

   @Override
   public URI getId() {
      return id;
   }

   @Override
   public PlacementSubjectType getType() {
      return type;
   }

   @Override
   public List<Requirement<?>> getRequirements() {
      return requirements;
   }

   @Override
   public URI getReservationUri() {
      return reservationUri;
   }

   @Override
   public boolean isExistingSubject() {
      return existingSubject;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof PlacementSubjectData)) {
         return false;
      }
      PlacementSubjectData other = (PlacementSubjectData) obj;
      return Objects.equals(id, other.id) && type == other.type;
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, type);
   }

   @Override
   public String toString() {
      return "PlacementSubjectData [id=" + id + ", type=" + type + ", existing=" + existingSubject
            + ", reservationUri=" + reservationUri + "]";
   }
}
