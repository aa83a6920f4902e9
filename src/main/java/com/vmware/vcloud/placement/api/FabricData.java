package com.vmware.vcloud.placement.api;

import java.io.Serializable;

/**
 * Data a fabric attaches to a hub rank or an assignment, such as a storage placement result.
 */
public interface FabricData {

   String getFabricName();

   /**
    * May be null when the fabric has nothing to add.
    */
   Serializable getOpaqueData();
}
