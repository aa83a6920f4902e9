package com.vmware.vcloud.placement.api;

/**
 * Kinds of placement subject. The names go over the wire as they are and are read back by name.
 */
public enum PlacementSubjectType {
   VirtualMachine,
   NamedDisk,
   VirtualMachineNic,
   Gateway,
   Media
}
