package com.vmware.vcloud.placement.requirements;

/**
 * A placement requirement of a subject: a type and a value whose class depends on the type.
 */
public interface Requirement<T> {
   RequirementType getType();

   T getValue();
}
