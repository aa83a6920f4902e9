package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;

/**
 * Storage of a gateway placed on the given datastore.
 */
public class GatewayPlacementResultData extends SimplePlacementResultData {

   private static final long serialVersionUID = 1L;

   public GatewayPlacementResultData(DatastoreVALRef datastore) {
      super(datastore);
   }
}
