/*
 * Checks ResourcePoolAffinityFinder.proposeHubs against a real resource catalog. A lambda provider
 * answers the name, datastore and vmGroup properties of three pools from the static maps below.
 * Each test builds VirtualMachine proposals whose candidates are RP1, RP2 and RP3 with empty rank
 * lists, and sends them through one finder call. It then checks which hubs remain in the rank
 * data, in order. It also checks the message key and data of each rejected hub, flattened by the
 * rejections helper.
 */
package com.vmware.vcloud.placement.finders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.pbm.placement.PlacementHubRequirementData;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.ObjectPropertySetData;
import com.vmware.pbm.resourcecatalog.PropertyInstance;
import com.vmware.pbm.resourcecatalog.PropertyInstanceData;
import com.vmware.pbm.resourcecatalog.impl.ObjectRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.PropertyRegistryImpl;
import com.vmware.pbm.resourcecatalog.impl.ResourceCatalogImpl;
import com.vmware.pbm.resourcecatalog.util.Utils;
import com.vmware.vcloud.placement.api.HubRank;
import com.vmware.vcloud.placement.api.PlacementProposalData;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.RejectedHub;
import com.vmware.vcloud.placement.api.SubjectProposal;
import com.vmware.vcloud.placement.api.SubjectProposalData;
import com.vmware.vcloud.placement.api.VmDiskRef;
import com.vmware.vcloud.placement.requirements.AffinityType;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirement;
import com.vmware.vcloud.placement.requirements.DatastoreAffinityRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;
import com.vmware.vcloud.placement.requirements.VirtualMachineDatastoreAffinityRequirementData;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResourcePoolAffinityFinderTest {

   private static final URI RP1 = URI.create("moref://rp1/ResourcePool#vc");
   private static final URI RP2 = URI.create("moref://rp2/ResourcePool#vc");
   private static final URI RP3 = URI.create("moref://rp3/ResourcePool#vc");
   private static final URI DS1 = URI.create("moref://ds1/Datastore#vc");
   private static final URI DS2 = URI.create("moref://ds2/Datastore#vc");
   private static final URI DS3 = URI.create("moref://ds3/Datastore#vc");
   /**
    * RP1 and RP2 share DS2, and only RP1 also reaches DS1. A pool can therefore reach a refused
    * datastore either alone or together with an allowed one.
    */
   private static final Map<URI, List<URI>> DATASTORES = Map.of(
         RP1, List.of(DS1, DS2), RP2, List.of(DS2), RP3, List.of(DS3));
   private static final URI GROUP1 = URI.create("group:1");
   private static final URI GROUP2 = URI.create("group:2");
   /** RP3 belongs to no VM group. */
   private static final Map<URI, List<URI>> VM_GROUPS = Map.of(RP1, List.of(GROUP1), RP2, List.of(GROUP2));

   /** A finder over a real catalog whose provider gives each pool a name, its datastores and VM groups. */
   private static ResourcePoolAffinityFinder finder() {
      PropertyRegistryImpl registry = new PropertyRegistryImpl();
      // The provider builds one property set per requested pool from the requested names. Any name
      // other than "name" or "vmGroup" is answered with the datastore list. RP3 gets a null
      // vmGroup because VM_GROUPS has no entry for it.
      registry.registerPropertyTypes((objects, names) -> {
         Set<ObjectPropertySet> result = new HashSet<>();
         for (URI pool : objects) {
            Set<PropertyInstance<?>> values = new HashSet<>();
            for (String name : names) {
               // The pool name is "pool-" plus the URI authority, so RP2 becomes "pool-rp2"; that
               // string is what the affinity rejection data shows.
               Object value = name.equals("name") ? "pool-" + pool.getAuthority()
                     : name.equals("vmGroup") ? VM_GROUPS.get(pool) : DATASTORES.get(pool);
               values.add(new PropertyInstanceData<Object>(name, value));
            }
            result.add(new ObjectPropertySetData(pool, values));
         }
         return result;
      }, Set.of(Utils.getObjectInfo("ResourcePool", Map.of("name", String.class, "datastore", List.class,
            "vmGroup", List.class))));
      // Each call returns a new finder over a new catalog, so no state carries between tests.
      return new ResourcePoolAffinityFinder(new ResourceCatalogImpl(new ObjectRegistryImpl(), registry));
   }

   /**
    * The ranks map is a LinkedHashMap filled in RP1, RP2, RP3 order. The list assertions on kept
    * hubs depend on that order, and each hub gets its own mutable empty rank list.
    */
   private static SubjectProposal proposal(String id, Requirement<?>... requirements) {
      Map<URI, List<HubRank>> ranks = new LinkedHashMap<>();
      for (URI hub : List.of(RP1, RP2, RP3)) {
         ranks.put(hub, new ArrayList<>());
      }
      return new SubjectProposalData(new PlacementSubjectData(URI.create(id),
            PlacementSubjectType.VirtualMachine, List.of(requirements)), ranks);
   }

   /**
    * A hub requirement of type ResourcePoolAffinity that names a single pool with the given
    * affinity.
    */
   private static PlacementHubRequirementData pool(URI hub, AffinityType type) {
      return new PlacementHubRequirementData(RequirementType.ResourcePoolAffinity, hub, type);
   }

   private static DatastoreAffinityRequirementData ds(AffinityType type, URI... datastores) {
      return new DatastoreAffinityRequirementData(List.of(datastores), type);
   }

   /** Rejected hub to message key and data. */
   private static Map<URI, String> rejections(SubjectProposal proposal) {
      // Each value is the message key followed by the rejection data wrapped by List.of, e.g.
      // "RejectedHub.AffinityRuleViolation[pool-rp2]". The assertNull fails if the finder rejects
      // the same hub twice.
      Map<URI, String> result = new LinkedHashMap<>();
      for (RejectedHub rejected : proposal.getRejectedHubs()) {
         String old = result.put(rejected.getHub(), rejected.getRejectionMessage().getMessageKey()
               + List.of(rejected.getRejectionMessage().getData()));
         assertNull(old, "one rejection per hub");
      }
      return result;
   }

   private static List<SubjectProposal> propose(SubjectProposal... proposals) {
      // All proposals go through one finder call with an empty second list, and the tests read the
      // results by position in input order.
      return finder().proposeHubs(new PlacementProposalData(List.of(proposals), List.of())).getSubjectProposals();
   }

   @Test
   void resourcePoolAffinityKeepsAffineHubsAndAntiAffinityDropsRefusedOnes() {
      List<SubjectProposal> result = propose(
            proposal("affine", pool(RP1, AffinityType.STRONG_AFFINITY)),
            proposal("anti", pool(RP2, AffinityType.STRONG_ANTI_AFFINITY)),
            // Anti-affinity wins for a pool named by both kinds, with a single rejection.
            proposal("both", pool(RP1, AffinityType.STRONG_AFFINITY), pool(RP1, AffinityType.STRONG_ANTI_AFFINITY)));

      // Copying the key set into a list checks the order of the kept hubs as well as their
      // membership.
      assertEquals(List.of(RP1), List.copyOf(result.get(0).getRankData().keySet()));
      assertEquals(Map.of(RP2, "RejectedHub.AffinityRuleViolation[pool-rp2]",
            RP3, "RejectedHub.AffinityRuleViolation[pool-rp3]"), rejections(result.get(0)));

      // Only RP2 is refused, so RP1 and RP3 stay in their original order.
      assertEquals(List.of(RP1, RP3), List.copyOf(result.get(1).getRankData().keySet()));
      assertEquals(Map.of(RP2, "RejectedHub.AntiAffinityRuleViolation[pool-rp2]"), rejections(result.get(1)));

      // In "both", RP1 is rejected once with the anti-affinity key. RP2 and RP3 are rejected for
      // not being the affine pool.
      assertEquals(Set.of(), result.get(2).getRankData().keySet());
      assertEquals(Map.of(RP1, "RejectedHub.AntiAffinityRuleViolation[pool-rp1]",
            RP2, "RejectedHub.AffinityRuleViolation[pool-rp2]",
            RP3, "RejectedHub.AffinityRuleViolation[pool-rp3]"), rejections(result.get(2)));
   }

   @Test
   void datastoreAffinityKeepsPoolsReachingAffineDatastoresAndDropsPoolsReachingOnlyRefusedOnes() {
      // Disk 0 accepts either DS3 or DS1.
      Map<VmDiskRef, DatastoreAffinityRequirement> disks =
            Map.of(VmDiskRef.fromExternalURI(URI.create("disk:0")), ds(AffinityType.STRONG_AFFINITY, DS3, DS1));
      List<SubjectProposal> result = propose(
            proposal("affine", ds(AffinityType.STRONG_AFFINITY, DS1)),
            // RP1 also reaches DS1, so only RP2 reaches nothing but the refused DS2.
            proposal("anti", ds(AffinityType.STRONG_ANTI_AFFINITY, DS2)),
            // Home and disk lists must all be met; any datastore of one list meets it.
            proposal("vm", new VirtualMachineDatastoreAffinityRequirementData(
                  ds(AffinityType.STRONG_AFFINITY, DS2), disks)));

      // Only RP1 reaches DS1. RP2 and RP3 both carry the same rejection, whose data lists the
      // required datastores.
      assertEquals(List.of(RP1), List.copyOf(result.get(0).getRankData().keySet()));
      assertEquals(Set.of(RP2, RP3), rejections(result.get(0)).keySet());
      assertEquals(Set.of("RejectedHub.DatastoreAffinityRuleViolation[[[" + DS1 + "]]]"),
            Set.copyOf(rejections(result.get(0)).values()));

      assertEquals(List.of(RP1, RP3), List.copyOf(result.get(1).getRankData().keySet()));
      assertEquals(Map.of(RP2, "RejectedHub.DatastoreAntiAffinityRuleViolation[[[" + DS2 + "]]]"),
            rejections(result.get(1)));

      // The home list DS2 allows RP1 and RP2, and the disk list DS3 or DS1 allows RP1 and RP3.
      // Only RP1 is in both sets.
      assertEquals(List.of(RP1), List.copyOf(result.get(2).getRankData().keySet()));
      assertEquals(Set.of(RP2, RP3), rejections(result.get(2)).keySet());
   }

   @Test
   void vmGroupAntiAffinityDropsOnlyPoolsInARefusedGroup() {
      // A VmGroupAffinity requirement names a group URI rather than a pool, so the finder must
      // look up each pool's vmGroup property.
      SubjectProposal result = propose(proposal("anti", new PlacementHubRequirementData(
            RequirementType.VmGroupAffinity, GROUP1, AffinityType.STRONG_ANTI_AFFINITY))).get(0);

      // RP3 is in no group, so it reaches nothing refused and stays.
      assertEquals(List.of(RP2, RP3), List.copyOf(result.getRankData().keySet()));
      // RP1 is the only pool whose groups include GROUP1. The group rejection uses the
      // VmHostAntiAffinityRuleViolation key.
      assertEquals(Map.of(RP1, "RejectedHub.VmHostAntiAffinityRuleViolation[[[" + GROUP1 + "]]]"),
            rejections(result));
   }
}
