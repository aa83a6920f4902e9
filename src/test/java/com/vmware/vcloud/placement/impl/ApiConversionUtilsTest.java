/*
 * Checks ApiConversionUtils in both directions. It converts a set holding a new named disk, an
 * existing VM and existing media into a PlacementProblem, then maps a solution that assigns some
 * of those subjects back to pbm subject assignments. The same insertion-ordered subject set feeds
 * both conversions, so the converted subjects can be matched back to the originals.
 */
package com.vmware.vcloud.placement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.pbm.placement.ExistingPlacementSubjectData;
import com.vmware.pbm.placement.ExistingVmSubjectData;
import com.vmware.pbm.placement.PlacementSubject;
import com.vmware.pbm.placement.PlacementSubjectData;
import com.vmware.pbm.placement.PlacementSubjectType;
import com.vmware.pbm.placement.impl.SubjectAssignmentData;
import com.vmware.vcloud.placement.engine.api.PlacementProblem;
import com.vmware.vcloud.placement.engine.impl.PlacementSolutionData;
import com.vmware.vcloud.placement.requirements.CapacityRequirementData;
import com.vmware.vcloud.placement.requirements.Requirement;
import com.vmware.vcloud.placement.requirements.RequirementType;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ApiConversionUtilsTest {

   private static final URI HUB = URI.create("moref://rp1/ResourcePool#vc");
   private static final URI VM_IDENTITY = URI.create("moref://vm-7/VirtualMachine#vc");
   private static final URI MEDIA_IDENTITY = URI.create("urn:media:9");
   private static final List<Requirement<?>> REQUIREMENTS =
         List.of(new CapacityRequirementData(RequirementType.MemoryMBMin, 512, true));

   /**
    * The space and '#' in this id exercise encoding: the expected id is "disk+1%23a", with
    * form-style escaping of both characters.
    */
   private final PlacementSubject newDisk = new PlacementSubjectData(PlacementSubjectType.NamedDisk, "disk 1#a", REQUIREMENTS);
   private final PlacementSubject existingVm = new ExistingVmSubjectData(VM_IDENTITY, "vm 2", REQUIREMENTS);
   private final PlacementSubject existingMedia =
         new ExistingPlacementSubjectData(PlacementSubjectType.Media, MEDIA_IDENTITY, "media-3", REQUIREMENTS);
   /**
    * A LinkedHashSet keeps the disk, VM, media order, which the list comparison of converted
    * subjects relies on.
    */
   private final Set<PlacementSubject> subjects = new LinkedHashSet<>(List.of(newDisk, existingVm, existingMedia));

   /**
    * Flattens id, type, existing flag, reservation URI and requirements into one string so all
    * converted fields are compared at once.
    */
   private static String describe(com.vmware.vcloud.placement.api.PlacementSubject subject) {
      return subject.getId() + " " + subject.getType() + " existing=" + subject.isExistingSubject()
            + " reservation=" + subject.getReservationUri() + " " + subject.getRequirements();
   }

   @Test
   void constructPlacementProblemConvertsNewAndExistingSubjects() {
      PlacementProblem problem = ApiConversionUtils.constructPlacementProblem(Set.of(HUB), subjects);

      // New subjects are known by their encoded id; existing ones by their identity.
      assertEquals(List.of("disk+1%23a NamedDisk existing=false reservation=disk+1%23a " + REQUIREMENTS,
            VM_IDENTITY + " VirtualMachine existing=true reservation=vm+2 " + REQUIREMENTS,
            MEDIA_IDENTITY + " Media existing=true reservation=media-3 " + REQUIREMENTS),
            problem.getPlacementSubjects().stream().map(ApiConversionUtilsTest::describe).toList());
      assertEquals(List.of(HUB), problem.getCandidateHubs());
      // No affinity rules are expected because none of the subjects carries one.
      assertEquals(List.of(), problem.getAffinityRules());
   }

   @Test
   void convertOPtoT2PlacementSolutionMapsAssignedSubjectsBackToT2Assignments() {
      PlacementProblem problem = ApiConversionUtils.constructPlacementProblem(Set.of(HUB), subjects);
      PlacementSolutionData solution = new PlacementSolutionData(new HashMap<>());
      // The media subject stays unassigned and is left out.
      for (com.vmware.vcloud.placement.api.PlacementSubject subject : problem.getPlacementSubjects().subList(0, 2)) {
         solution.setAssignment(subject, new com.vmware.vcloud.placement.api.SubjectAssignmentData(
               subject.getId(), subject.getReservationUri(), HUB, List.of()));
      }

      // The back conversion must find the original pbm subjects for the converted ones, and it
      // must leave out the media subject, which has no assignment.
      assertEquals(Set.of(new SubjectAssignmentData(newDisk, HUB), new SubjectAssignmentData(existingVm, HUB)),
            ApiConversionUtils.convertOPtoT2PlacementSolution(subjects, solution).getSubjectAssignment());
   }
}
