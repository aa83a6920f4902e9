package com.vmware.vcloud.placement.requirements;

import java.io.Serializable;

/**
 * Base of the requirement classes: holds the type and the value. Subclasses check the type
 * themselves where they accept only some.
 */
public class RequirementData<T> implements Requirement<T>, Serializable {

   private static final long serialVersionUID = 1L;

   private final RequirementType type;
   private final T value;

   public RequirementData(RequirementType type, T value) {
      this.type = type;
      this.value = value;
   }

   @Override
   public RequirementType getType() {
      return type;
   }

   @Override
   public T getValue() {
      return value;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + " [type=" + type + ", value=" + value + "]";
   }
}
