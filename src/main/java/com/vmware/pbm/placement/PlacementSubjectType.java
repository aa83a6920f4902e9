/*
 * The kinds of subject the placement engine can place.
 */
package com.vmware.pbm.placement;

public enum PlacementSubjectType {
   
   VirtualMachine, NamedDisk, VirtualMachineNic, Gateway, Media
}
