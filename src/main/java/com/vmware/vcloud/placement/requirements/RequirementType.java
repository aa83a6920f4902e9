package com.vmware.vcloud.placement.requirements;

/**
 * The kinds of requirement. The external identifier is the type string of a requirement sent to
 * or read from extensions; the external data name is the name under which a capacity value is
 * sent.
 */
public enum RequirementType {
   CpuMHzConfig,
   CpuMHzMin,
   CpuMHzLimit,
   MemoryMBConfig,
   MemoryMBMin,
   MemoryMBLimit,
   NumCpu,
   StorageMB,
   StorageTier,
   Iops,
   FastProvisioned,
   HardwareVersion,
   HubVMotionDomain,
   Network,
   NetworkPool,
   DatastoreAffinity,
   ResourcePoolAffinity,
   HostGroupAffinity,
   VmGroupAffinity,
   CustomFieldHostGroupAffinity,
   VirtualMachineStorageAffinity,
   VirtualMachineComputeAffinity,
   VrpId,
   VmDiskStorage,
   VmDiskIops,
   VmStorage,
   VmDatastoreAffinity,
   VmDiskDatastoreAffinity,
   HostSelectionRequired,
   External;

   /**
    * The constant's name, for example "VmDiskIops".
    */
   public String externalIdentifier() {
      return name();
   }

   /**
    * The name with a lower-case first letter, for example "cpuMHzMin" for CpuMHzMin.
    */
   public String externalDataName() {
      return Character.toLowerCase(name().charAt(0)) + name().substring(1);
   }

   /**
    * The type with the given external identifier; an identifier no type has gives External.
    */
   public static RequirementType fromExternalIdentifier(String identifier) {
      for (RequirementType type : values()) {
         if (type.externalIdentifier().equals(identifier)) {
            return type;
         }
      }
      return External;
   }
}
