package com.vmware.pbm.resourcecatalog;

/**
 * PropertyMetadata is a tupe of property type and property name.
 */
public interface PropertyMetadata {

   /**
    * Java class of this property's values.
    */
   public Class<?> getType();

   public String getName();
}
