package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;

/**
 * Storage of an independent (named) disk placed on the given datastore.
 */
public class IndependentDiskPlacementResultData extends SimplePlacementResultData {

   private static final long serialVersionUID = 1L;

   public IndependentDiskPlacementResultData(DatastoreVALRef datastore) {
      super(datastore);
   }
}
