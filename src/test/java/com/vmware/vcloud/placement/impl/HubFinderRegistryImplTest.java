/*
 * Checks how HubFinderRegistryImpl orders finders by getExecutionOrder, whether they were added
 * through setHubFinders or registerHubFinder. Each finder is a stub that differs only in its order
 * value.
 */
package com.vmware.vcloud.placement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcloud.placement.api.PlacementHubFinder;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.SubjectAssignment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HubFinderRegistryImplTest {

   /**
    * proposeHubs returns its input unchanged and chooseHub does nothing. Only the execution order
    * affects the registry.
    */
   private static PlacementHubFinder finder(long order) {
      return new PlacementHubFinder() {
         @Override
         public PlacementProposal proposeHubs(PlacementProposal proposal) {
            return proposal;
         }

         @Override
         public void chooseHub(SubjectAssignment assignment, List<URI> candidateHubs) {
         }

         @Override
         public long getExecutionOrder() {
            return order;
         }
      };
   }

   @Test
   void getHubFindersSortsByOrderAndKeepsRegistrationOrderForTies() {
      PlacementHubFinder last = finder(Long.MAX_VALUE);
      PlacementHubFinder five = finder(5);
      PlacementHubFinder zeroA = finder(0);
      PlacementHubFinder zeroB = finder(0);
      PlacementHubFinder lowest = finder(Long.MIN_VALUE);
      PlacementHubFinder zeroC = finder(0);
      HubFinderRegistryImpl registry = new HubFinderRegistryImpl();
      // Finders come from both the bulk setter and single registrations, so ties must keep the
      // combined arrival order: zeroA, then zeroB, then zeroC.
      registry.setHubFinders(List.of(last, five, zeroA));
      registry.registerHubFinder(zeroB);
      registry.registerHubFinder(lowest);
      registry.registerHubFinder(zeroC);

      // Long.MIN_VALUE against positive orders catches a comparator that subtracts.
      assertEquals(List.of(lowest, zeroA, zeroB, zeroC, five, last),
            new ArrayList<>(registry.getHubFinders()));
   }

   @Test
   void getHubFindersRefusesTwoFindersAtMaxOrder() {
      HubFinderRegistryImpl registry = new HubFinderRegistryImpl();
      // setHubFinders accepts the duplicate maximum orders without throwing. The refusal happens
      // only when getHubFinders is called.
      registry.setHubFinders(List.of(finder(Long.MAX_VALUE), finder(3), finder(Long.MAX_VALUE)));

      assertThrows(IllegalArgumentException.class, registry::getHubFinders);
   }
}
