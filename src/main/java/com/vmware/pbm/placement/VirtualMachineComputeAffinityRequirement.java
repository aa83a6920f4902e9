package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;
import java.util.Map;

/**
 * List of requirements between the Virtual machine and hosts. This requirement can specify the
 * affinity type between any object it is connected to in the topology graph. Within this map, keys
 * specify the connected objects like vmref, hostgroups, hosts, and value provides the type of
 * affinity between them.
 */
public interface VirtualMachineComputeAffinityRequirement extends Requirement<Map<URI, AffinityType>> {

}
