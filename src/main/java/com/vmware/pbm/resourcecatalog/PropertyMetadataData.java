/*
 * Immutable pair of a property's Java class and name that rejects a null in either field at
 * construction and compares by class name, class loader and property name.
 */
package com.vmware.pbm.resourcecatalog;

/**
 * Default implementation of PropertyMetadata interface.
 */
public class PropertyMetadataData implements PropertyMetadata {

   private final Class<?> type;

   private final String name;

   private static String constructExceptionMessage() {
      return "type or name may not be null";
   }
   
   public PropertyMetadataData(Class<?> type, String name) throws IllegalArgumentException {
      this.type = type;
      this.name = name;
      // Defensive
      assert (type != null || name != null);
      // The fields are assigned before this check, but a null in either one still aborts
      // construction, so the getters and equals can rely on both being set.
      if (this.type == null || this.name == null) {
         throw new IllegalArgumentException(constructExceptionMessage());
      }
      
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.pbm.resourcecatalog.PropertyMetadata#getType()
    */
   @Override
   public Class<?> getType() {
      return type;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.pbm.resourcecatalog.PropertyMetadata#getName()
    */
   @Override
   public String getName() {
      return name;
   }

   @Override
   public int hashCode() {
      int hash = 1;
      int typeHash = type==null?0:type.hashCode();
      int nameHash = name==null?0:name.hashCode();
      // The type and name hashes are added, so hashes 3 and 4 give 31+3+4 = 38.
      hash = hash*31 +typeHash + nameHash;
      return hash;
   }
   
   public boolean equals(Object obj) {
      if(obj instanceof PropertyMetadataData) {
         PropertyMetadataData propMeta = (PropertyMetadataData) obj;
         // Classes are compared by name and loader rather than by identity, so same-named classes
         // from different loaders are not equal.
         return propMeta.type.getName().equals(type.getName()) && propMeta.type.getClassLoader() == type.getClassLoader()
               && propMeta.name.equals(name);
      }
      return false;
   }
}
