package com.vmware.vcloud.placement.requirements;

/**
 * A requirement that filters datastores inside the engine. It is never sent to extensions and
 * its value is not read here.
 */
public interface DatastoreFilterRequirement extends Requirement<Object> {
}
