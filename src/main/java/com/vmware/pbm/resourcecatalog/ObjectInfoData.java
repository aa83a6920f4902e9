package com.vmware.pbm.resourcecatalog;

import java.util.Objects;
import java.util.Set;

/**
 * Default implementation of ObjectInfo interface.
 */
public class ObjectInfoData implements ObjectInfo {

   private final String type;

   private final Set<PropertyMetadata> property;
   
   /**
    * Keeps the given set itself, so changes made through it show here.
    */
   public ObjectInfoData(String type, Set<PropertyMetadata> property) {
      this.type = type;
      this.property = property;
   }

   @Override
   public String getType() {
      return type;
   }

   @Override
   public Set<PropertyMetadata> getProperty() {
      return property;
   }

   public int hashCode() {
      int hash = 1;
      int typeHash = type == null ? 0 : type.hashCode();
      int propertyHash = property == null ? 0 : property.hashCode();
      // Type and property hashes are summed after the seed; hashes 5 and 7 give 31 + 12 = 43.
      hash = hash * 31 + typeHash + propertyHash;
      return hash;
   }
   
   @Override
   public boolean equals(Object obj) {
      // Matches any ObjectInfoData, subclasses included, whose type and property set are equal;
      // null fields are equal only to null.
      if (obj instanceof ObjectInfoData) {
         ObjectInfoData oiData = (ObjectInfoData) obj;
         if(Objects.equals(oiData.property, property) && Objects.equals(oiData.type, type)) {
            return true;
         }
      }
      return false;
   }

}
