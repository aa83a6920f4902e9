/*
 * Serializable result that names one datastore, with isStoragePodPlacement fixed at false. The
 * gateway, independent disk, media and VM result types extend it to share that datastore
 * reference.
 */
package com.vmware.vcloud.placement.engine.api;

import com.vmware.ssdc.val.types.DatastoreVALRef;

import java.io.Serializable;

/**
 * Storage placed on the given datastore.
 */
public class SimplePlacementResultData implements SimplePlacementResult, Serializable {

   private static final long serialVersionUID = 1L;

   private final DatastoreVALRef datastore;

   public SimplePlacementResultData(DatastoreVALRef datastore) {
      this.datastore = datastore;
   }

   @Override
   public boolean isStoragePodPlacement() {
      return false;
   }

   @Override
   public DatastoreVALRef getDatastoreVALRef() {
      return datastore;
   }
}
