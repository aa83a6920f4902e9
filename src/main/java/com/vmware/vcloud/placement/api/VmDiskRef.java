/*
 * Serializable value that wraps a disk's external URI. Equality, hash code and string form all
 * come from that URI alone, so refs can key maps of per-disk results.
 */
package com.vmware.vcloud.placement.api;

import java.io.Serializable;
import java.net.URI;

/**
 * Names one disk of a virtual machine by its external URI. Equal URIs give equal refs.
 */
public class VmDiskRef implements Serializable {
   private static final long serialVersionUID = 1L;

   private final URI externalUri;

   private VmDiskRef(URI externalUri) {
      this.externalUri = externalUri;
   }

   public static VmDiskRef fromExternalURI(URI externalUri) {
      return new VmDiskRef(externalUri);
   }

   public URI toExternalURI() {
      return externalUri;
   }

   @Override
   public boolean equals(Object obj) {
      // A ref built with a null URI throws a NullPointerException when equals, hashCode or
      // toString is called on it.
      return obj instanceof VmDiskRef && externalUri.equals(((VmDiskRef) obj).externalUri);
   }

   @Override
   public int hashCode() {
      return externalUri.hashCode();
   }

   @Override
   public String toString() {
      return externalUri.toString();
   }
}
