/*
 * Plain holder for a placement subject's type, id and requirement list. Identity for equality and
 * hashing is the pair of type and id, and the requirements are exposed only through a read-only
 * view.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.Requirement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class PlacementSubjectData implements PlacementSubject, Serializable {

   private static final long serialVersionUID = 1L;

   private final PlacementSubjectType type;
   private final String id;
   private final List<Requirement<?>> requirements;

   public PlacementSubjectData(PlacementSubjectType type, String id,
         List<Requirement<?>> requirements) {
      // Type and id must be non-null because hashCode and equals dereference them. Requirements
      // are not checked, and a null list makes getRequirement and dump throw.
      if (type == null || id == null) {
         throw new IllegalArgumentException("Parameters can't be null");
      }

      this.type = type;
      this.id = id;
      this.requirements = requirements;
   }

   @Override
   public PlacementSubjectType getType() {
      return type;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      // Uses the same two fields as equals, so equal subjects always hash alike.
      return prime * id.hashCode() + type.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      // Exact class comparison, so a subclass instance never equals a base instance with the same
      // type and id.
      if (getClass() != obj.getClass()) {
         return false;
      }

      PlacementSubjectData other = (PlacementSubjectData) obj;

      return this.type == other.type && id.equals(other.id);
   }

   @Override
   public String toString() {
      return type + "#" + id;
   }

   @Override
   public List<Requirement<?>> getRequirement() {
      // A read-only view, not a copy: changes to the list passed to the constructor still show
      // through.
      return Collections.unmodifiableList(this.requirements);
   }

   @Override
   public String dump() {
      // Produces the toString form followed by each requirement and a newline, e.g.
      // "VirtualMachine#vm1 r1 r2" plus a newline.
      String string = type + "#" + id;
      for (Requirement<?> requirement : this.requirements) {
         string += " " + requirement;
      }

      string += "\n";
      return string;
   }

}
