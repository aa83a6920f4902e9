package com.vmware.pbm.resourcecatalog;

import java.util.Set;

/**
 * ObjectInfo is a complex data type paired together {@ObjectData} 
 *  type and the properties that are supported for an object type.
 */
public interface ObjectInfo {

   /**
    * Name of the object type described.
    */
   public String getType();

   /**
    * Metadata of each property supported for that type.
    */
   public Set<PropertyMetadata> getProperty();

}
