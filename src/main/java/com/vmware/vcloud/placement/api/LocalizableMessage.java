package com.vmware.vcloud.placement.api;

import java.util.Arrays;
import java.util.List;

/**
 * A message key with the class it comes from and the values for the message's placeholders, in
 * the order the message resource names them.
 */
public class LocalizableMessage {

   private final Class<?> origin;
   private final String messageKey;
   private final Object[] data;

   public LocalizableMessage(Class<?> origin, String messageKey, Object... data) {
      this.origin = origin;
      this.messageKey = messageKey;
      this.data = data;
   }

   /**
    * Each item of the list is one data value.
    */
   public LocalizableMessage(Class<?> origin, String messageKey, List<?> data) {
      this(origin, messageKey, data.toArray());
   }

   public Class<?> getOrigin() {
      return origin;
   }

   public String getMessageKey() {
      return messageKey;
   }

   public Object[] getData() {
      return data;
   }

   @Override
   public String toString() {
      return "LocalizableMessage [origin=" + origin.getName() + ", messageKey=" + messageKey
            + ", data=" + Arrays.toString(data) + "]";
   }
}
