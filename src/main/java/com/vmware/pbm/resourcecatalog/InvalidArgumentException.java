/*
 * Unchecked exception reporting that a named property does not exist for an object type; every
 * constructor builds the standard message and records both names so that callers can read them
 * back.
 */
package com.vmware.pbm.resourcecatalog;

/**
 * Exception thrown when property does not exists.
 */
public class InvalidArgumentException extends IllegalArgumentException {
   private static final long serialVersionUID = 1L;
   
   private final String objectType;
   private final String property;
   
   /**
    * Returns the object type name that was passed as the object argument.
    */
   public String getObject() {
      return objectType;
   }

   public String getProperty() {
      return property;
   }

   public InvalidArgumentException(String object, String property) {
      super(constructFailureMessage(object,property));
      this.objectType = object;
      this.property = property;
   }

   public InvalidArgumentException(String message, String object, String property) {
      // The caller's message is kept as it is; the standard text follows on a new line.
      super(message + "\n" + constructFailureMessage(object,property));
      this.objectType = object;
      this.property = property;
   }

   public InvalidArgumentException(String message, Throwable cause,
         String object, String property) {
      // The caller's text comes first and the standard text follows on a new line, with the cause
      // attached as well.
      super(message + "\n" + constructFailureMessage(object,property), cause);
      this.objectType = object;
      this.property = property;
   }

   public InvalidArgumentException(Throwable cause,
         String object, String property) {
      super(constructFailureMessage(object,property), cause);
      this.objectType = object;
      this.property = property;
   }

   private static String constructFailureMessage(String object, String property) {
      // The property name comes first in the text, so ("Datastore", "freeSpace") gives "Property
      // freeSpace does not exist for Datastore", and a null prints as "null".
      return String.format("Property %s does not exist for %s", property, object);
   }
}
