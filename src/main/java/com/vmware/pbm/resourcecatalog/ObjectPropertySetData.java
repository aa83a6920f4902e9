package com.vmware.pbm.resourcecatalog;

import java.net.URI;
import java.util.Set;

/**
 * Default implementation of ObjectPropertySet interface.
 */
public class ObjectPropertySetData implements ObjectPropertySet {

   private final URI id;

   private final Set<PropertyInstance<?>> property;

   /**
    * Keeps the given set itself, so properties added to it later show here.
    */
   public ObjectPropertySetData(URI id, Set<PropertyInstance<?>> property) {
      this.id = id;
      this.property = property;
   }

   @Override
   public URI getId() {
      return id;
   }

   @Override
   public Set<PropertyInstance<?>> getProperty() {
      return property;
   }
}
