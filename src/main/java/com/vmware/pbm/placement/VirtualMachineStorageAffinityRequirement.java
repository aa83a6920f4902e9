package com.vmware.pbm.placement;

import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.Requirement;

import java.net.URI;

/**
 * Encapsulates the requirement between the Virtual Machine and an arbitrary entity in the inventory
 * graph. For example, a VM-disk affinity requirement will specify in its value, a reference to
 * the underlying disk
 */
public interface VirtualMachineStorageAffinityRequirement extends Requirement<URI> {
   @Override
   URI getValue();

   /**
    * The affinity type between the virtual machine and the entity named by getValue.
    */
   AffinityType getAffinityType();
}
