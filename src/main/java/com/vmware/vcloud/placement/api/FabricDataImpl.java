/*
 * Holds a fabric name and an opaque serializable payload, both fixed at construction;
 * SubjectProposalData builds one with a null payload for each new rank entry it adds.
 */
package com.vmware.vcloud.placement.api;

import java.io.Serializable;

/**
 * Fabric data holding the given name and opaque object.
 */
public class FabricDataImpl implements FabricData {

   private final String fabricName;
   private final Serializable opaqueData;

   public FabricDataImpl(String fabricName, Serializable opaqueData) {
      this.fabricName = fabricName;
      this.opaqueData = opaqueData;
   }

   @Override
   public String getFabricName() {
      return fabricName;
   }

   @Override
   public Serializable getOpaqueData() {
      return opaqueData;
   }

   @Override
   public String toString() {
      // A null payload prints as null.
      return "FabricDataImpl [fabricName=" + fabricName + ", opaqueData=" + opaqueData + "]";
   }
}
