package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;

/**
 * Storage of a media file placed on the given datastore.
 */
public class MediaPlacementResultData extends SimplePlacementResultData {

   private static final long serialVersionUID = 1L;

   public MediaPlacementResultData(DatastoreVALRef datastore) {
      super(datastore);
   }
}
