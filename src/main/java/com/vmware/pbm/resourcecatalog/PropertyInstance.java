/*
 * A named property value whose type is set by the type parameter.
 */
package com.vmware.pbm.resourcecatalog;

public interface PropertyInstance<T> {

   public String getName();

   public T getValue();

}
