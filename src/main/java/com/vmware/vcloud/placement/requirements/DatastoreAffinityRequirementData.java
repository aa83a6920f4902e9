/*
 * Datastore affinity requirement whose value is the datastore list, always tagged with the
 * DatastoreAffinity requirement type, plus the strength given by its affinity type.
 */
package com.vmware.vcloud.placement.requirements;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * A DatastoreAffinity requirement.
 */
public class DatastoreAffinityRequirementData extends RequirementData<List<URI>>
      implements DatastoreAffinityRequirement {

   private static final long serialVersionUID = 1L;

   private final AffinityType affinityType;

   public DatastoreAffinityRequirementData(List<URI> datastores, AffinityType affinityType) {
      super(RequirementType.DatastoreAffinity, datastores);
      this.affinityType = affinityType;
   }

   /**
    * Wraps the single datastore in a one-element list.
    */
   public DatastoreAffinityRequirementData(URI datastore, AffinityType affinityType) {
      // Collections.singletonList gives an immutable one-element list, so adding to the
      // requirement's value later throws an exception.
      this(Collections.singletonList(datastore), affinityType);
   }

   @Override
   public AffinityType getAffinityType() {
      return affinityType;
   }
}
