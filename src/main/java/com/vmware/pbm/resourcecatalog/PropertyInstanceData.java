package com.vmware.pbm.resourcecatalog;

/**
 * Default implementation of PropertyInstance interface. The value is taken as given: a provider
 * that registers a property as a raw Collection may hand in any collection for it.
 */
public class PropertyInstanceData<T> implements PropertyInstance<T> {

   private final String name;

   private final T value;

   @SuppressWarnings("unchecked")
   public PropertyInstanceData(String name, Object value) {
      this.name = name;
      this.value = (T) value;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public T getValue() {
      return value;
   }
}
