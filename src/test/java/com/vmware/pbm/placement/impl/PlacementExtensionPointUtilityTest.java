/*
 * Checks the mapping between placement subjects and the extension message in both directions. A
 * subject's requirements are turned into a message, a callback may alter the first subject's
 * requirement list inside it, and the message is then read back against the original subjects. The
 * first test sends every requirement kind unchanged and compares reflective descriptions, because
 * requirements have no equals. The second test alters the message in ways that reading must refuse
 * with InvalidRequirementModificationByExtensionException.
 */
package com.vmware.pbm.placement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.pbm.placement.ExistingVmSubjectData;
import com.vmware.pbm.placement.PlacementHubRequirementData;
import com.vmware.pbm.placement.PlacementSubject;
import com.vmware.pbm.placement.PlacementSubjectData;
import com.vmware.pbm.placement.PlacementSubjectType;
import com.vmware.pbm.placement.impl.PlacementExtensionPointUtility.GeneratedToInternalMapping;
import com.vmware.pbm.placement.impl.PlacementExtensionPointUtility.InternalToGeneratedMapping;
import com.vmware.vcloud.api.presentation.service.InvalidRequirementModificationByExtensionException;
import com.vmware.vcloud.extensibility.platform.DataType;
import com.vmware.vcloud.extensibility.platform.LongDataType;
import com.vmware.vcloud.extensibility.platform.Requirements;
import com.vmware.vcloud.extensibility.platform.StringDataType;
import com.vmware.vcloud.placement.api.VmDiskRef;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirementData;
import com.vmware.vcloud.placement.requirements.ExternalRequirement;
import com.vmware.vcloud.placement.requirements.HardwareVersionRequirementData;
import com.vmware.vcloud.placement.requirements.HostSelectionRequirementData;
import com.vmware.vcloud.placement.requirements.HubVMotionDomainRequirementData;
import com.vmware.vcloud.placement.requirements.IopsCapacityRequirement;
import com.vmware.vcloud.placement.requirements.NetworkRequirementData;
import com.vmware.vcloud.placement.requirements.ProfileRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.requirements.VirtualMachineDatastoreAffinityRequirementData;
import com.vmware.vcloud.placement.requirements.VirtualMachineFastProvisioningRequirementData;
import com.vmware.vcloud.placement.requirements.VirtualMachineIopsCapacityRequirementData;
import com.vmware.vcloud.placement.requirements.VirtualMachineStorageCapacityRequirementData;
import com.vmware.vcloud.placement.requirements.VrpRequirementData;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PlacementExtensionPointUtilityTest {

   /**
    * Datastore and disk references shared by the requirements below; DISK is the key of every
    * per-disk map.
    */
   private static final URI DS1 = URI.create("moref://ds-1/Datastore#vc");
   private static final URI DS2 = URI.create("moref://ds-2/Datastore#vc");
   private static final VmDiskRef DISK = VmDiskRef.fromExternalURI(URI.create("urn:disk:1"));

   /** One requirement of every kind the mapping sends and reads back. */
   private static List<Requirement<?>> everyKind() {
      // The extension-side form that the ExternalRequirement at the end carries, with the same
      // type string that the requirement holds as its value.
      com.vmware.vcloud.extensibility.platform.RequirementType custom =
            new com.vmware.vcloud.extensibility.platform.RequirementType();
      custom.setType("CustomRule");
      // The flag is false, so the constructor makes gold mandatory; the silver requirement below
      // is thin provisioned and so is not mandatory. The one gold object serves as both the VM
      // home requirement and the disk entry.
      ProfileRequirementData gold = new ProfileRequirementData(RequirementType.StorageTier, 1024, "gold", false);
      // Like gold, this one affinity object is used both as the VM home requirement and as the
      // disk entry.
      DatastoreAffinityRequirementData onDs1 = new DatastoreAffinityRequirementData(DS1, AffinityType.STRONG_AFFINITY);
      return List.of(new CapacityRequirementData(RequirementType.MemoryMBMin, 2048, true, true),
            new CapacityRequirementData(RequirementType.NumCpu, 4, false, false),
            new ProfileRequirementData(RequirementType.StorageTier, 4096, "silver", true),
            new IopsCapacityRequirement(300),
            new VirtualMachineStorageCapacityRequirementData(RequirementType.StorageTier, gold, Map.of(DISK, gold)),
            new VirtualMachineIopsCapacityRequirementData(Map.of(DISK, new IopsCapacityRequirement(50))),
            new VirtualMachineDatastoreAffinityRequirementData(onDs1, Map.of(DISK, onDs1)),
            new DatastoreAffinityRequirementData(List.of(DS1, DS2), AffinityType.STRONG_ANTI_AFFINITY),
            new HardwareVersionRequirementData("vmx-19"),
            new HubVMotionDomainRequirementData(URI.create("moref://rp-1/ResourcePool#vc")),
            new NetworkRequirementData(RequirementType.Network, URI.create("urn:net:1"), true),
            new NetworkRequirementData(RequirementType.NetworkPool, URI.create("urn:pool:1"), false),
            new PlacementHubRequirementData(RequirementType.ResourcePoolAffinity,
                  List.of(URI.create("moref://rp-2/ResourcePool#vc")), AffinityType.WEAK_AFFINITY),
            new VirtualMachineStorageAffinityRequirementData(URI.create("urn:vm:2"), AffinityType.STRONG_AFFINITY),
            new VirtualMachineComputeAffinityRequirementData(Map.of(URI.create("urn:vm:3"), AffinityType.STRONG_ANTI_AFFINITY)),
            new VirtualMachineFastProvisioningRequirementData(URI.create("urn:vm:4")),
            new VrpRequirementData(URI.create("urn:vrp:1")),
            new HostSelectionRequirementData(RequirementType.HostSelectionRequired),
            new ExternalRequirement("CustomRule", custom));
   }

   /** The class and every getter's value, nested requirements included (requirements have no equals). */
   private static String describe(Object value) throws Exception {
      // Map entries are described one at a time and then sorted, so the text does not depend on
      // the map's iteration order.
      if (value instanceof Map) {
         List<String> entries = new ArrayList<>();
         for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            entries.add(entry.getKey() + "=" + describe(entry.getValue()));
         }
         return entries.stream().sorted().collect(Collectors.joining(", ", "{", "}"));
      }
      // Any value that is not a requirement, such as a URI, a Boolean or a list of URIs, is
      // compared by its string form.
      if (!(value instanceof Requirement)) {
         return String.valueOf(value);
      }
      StringBuilder description = new StringBuilder(value.getClass().getSimpleName());
      // getMethods returns public methods, inherited ones included, in no fixed order. Sorting
      // them by name keeps the description the same from run to run.
      Method[] getters = value.getClass().getMethods();
      Arrays.sort(getters, Comparator.comparing(Method::getName));
      for (Method getter : getters) {
         // Only no-argument accessors are read. getClass is skipped because the class name already
         // starts the text. Nested requirements, such as a VM home profile, are described
         // recursively.
         if (getter.getParameterCount() == 0 && getter.getName().matches("(get|is|check).+")
               && !getter.getName().equals("getClass")) {
            description.append(' ').append(getter.getName()).append('=').append(describe(getter.invoke(value)));
         }
      }
      return description.toString();
   }

   private static List<String> describeAll(List<Requirement<?>> requirements) throws Exception {
      List<String> descriptions = new ArrayList<>();
      for (Requirement<?> requirement : requirements) {
         descriptions.add(describe(requirement));
      }
      // Sorting removes the order of the requirements, which the round trip need not keep;
      // duplicates still count.
      descriptions.sort(null);
      return descriptions;
   }

   /**
    * Only the message's first subject is handed to the change, so every test passes a one-subject
    * set.
    */
   private static Set<PlacementSubject> roundTrip(Set<PlacementSubject> subjects,
         Consumer<List<com.vmware.vcloud.extensibility.platform.RequirementType>> change) {
      Requirements message = InternalToGeneratedMapping.createRequirementsBasedOnPlacementSubjects(subjects);
      change.accept(message.getSubject().get(0).getRequirement());
      // Reads the possibly altered message back, with the original subjects passed in alongside
      // it.
      return GeneratedToInternalMapping.createPlacementSubjectsBasedOnResponse(subjects, message);
   }

   /** The data item of that name in the first message requirement of that type. */
   private static DataType data(List<com.vmware.vcloud.extensibility.platform.RequirementType> sent,
         RequirementType type, String name) {
      // The requirement type is matched by the enum constant's name, which is also its external
      // identifier. get() throws when no requirement of that type was sent, and that fails the
      // test.
      return GeneratedToInternalMapping.getData(
            sent.stream().filter(r -> r.getType().equals(type.name())).findFirst().get(), name);
   }

   @Test
   void requirementsComeBackEqualFromTheMessage() throws Exception {
      // Puts every requirement kind into one virtual machine subject.
      PlacementSubject vm = new PlacementSubjectData(PlacementSubjectType.VirtualMachine, "vm-1", everyKind());
      // A change that does nothing, so the message goes out and comes back untouched.
      PlacementSubject back = roundTrip(Set.of(vm), sent -> { }).iterator().next();
      assertEquals(PlacementSubjectData.class, back.getClass());
      // Comparing sorted descriptions checks every getter of every requirement, nested ones
      // included, without relying on equals or on order.
      assertEquals(describeAll(vm.getRequirement()), describeAll(back.getRequirement()));

      URI identity = URI.create("urn:vm:existing");
      // An existing VM subject carries an identity URI that must survive the trip. Reading must
      // also rebuild the same subject class, or the cast below fails.
      PlacementSubject existing = new ExistingVmSubjectData(identity, "vm-2", List.of(new HardwareVersionRequirementData("vmx-19")));
      PlacementSubject existingBack = roundTrip(Set.of(existing), sent -> { }).iterator().next();
      assertEquals(identity, ((ExistingVmSubjectData) existingBack).getIdentity());
   }

   @Test
   void malformedAnswerIsRefused() {
      // Each change below runs in its own round trip from these same subjects.
      Set<PlacementSubject> vm = Set.of(new PlacementSubjectData(PlacementSubjectType.VirtualMachine, "vm-1", everyKind()));
      // There are four changes: a negative memory minimum, a network value that does not parse as
      // a URI, a hardware version with its data removed, and a second copy of the compute affinity
      // requirement. The copies are collected before addAll so that the list is not changed while
      // it is being streamed.
      List<Consumer<List<com.vmware.vcloud.extensibility.platform.RequirementType>>> changes = List.of(
            sent -> ((LongDataType) data(sent, RequirementType.MemoryMBMin, "memoryMBMin")).setValue(-5),
            sent -> ((StringDataType) data(sent, RequirementType.Network, "network")).setValue("not a uri"),
            sent -> sent.stream().filter(r -> r.getType().equals("HardwareVersion")).forEach(r -> r.getData().clear()),
            sent -> sent.addAll(sent.stream().filter(r -> r.getType().equals("VirtualMachineComputeAffinity"))
                  .collect(Collectors.toList())));
      // Each change alone must make reading fail.
      for (Consumer<List<com.vmware.vcloud.extensibility.platform.RequirementType>> change : changes) {
         assertThrows(InvalidRequirementModificationByExtensionException.class, () -> roundTrip(vm, change));
      }

      // Removing every data item named profile strips it from the storage tier requirements, and
      // the error message must name both that item and that type.
      String withoutProfile = assertThrows(InvalidRequirementModificationByExtensionException.class, () -> roundTrip(vm,
            sent -> sent.forEach(r -> r.getData().removeIf(d -> d.getName().equals("profile"))))).getMessage();
      assertTrue(withoutProfile.contains("profile must be present for all requirements of type StorageTier"), withoutProfile);
   }
}
