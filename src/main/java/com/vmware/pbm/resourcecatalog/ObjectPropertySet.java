package com.vmware.pbm.resourcecatalog;

import java.net.URI;
import java.util.Set;

/*
*  ObjectPropertySet is a pair of ObjectData id 
*  and all the property values paired together as PropertyInstance.
*/
public interface ObjectPropertySet {

   /**
    * Id of the object whose property values this set carries.
    */
   public URI getId();
   public Set<PropertyInstance<?>> getProperty();
}
