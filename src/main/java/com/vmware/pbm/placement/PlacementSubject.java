/*
 * A subject to place, exposing its type, id, requirements and a text dump.
 */
package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.Requirement;

import java.util.List;

public interface PlacementSubject {

   public PlacementSubjectType getType();

   public String getId();

   public List<Requirement<?>> getRequirement();

   public String dump();
}
