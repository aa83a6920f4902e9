/*
 * Groups simulator VMs under a polarity string and converts them into an AffinityRule for the
 * placement API. The group owns a VM list, a polarity string, a counter of deployed anti-affined
 * subjects and a map of subject URIs to hub URIs. getAffinityRule reads all of these at call time:
 * it maps the string to an AffinityPolarity, collects each VM's URI and passes the current map.
 * Changes made after that call do not alter a rule that has already been built.
 */
package com.vmware.vcloud.placement.simulator.impl;

import com.vmware.vcloud.placement.api.AffinityPolarity;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.AffinityScopeType;
import com.vmware.vcloud.placement.impl.AffinityRuleData;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The class is the structure referred for VM Rule, grouping
 * several VMs under one affinity polarity
 */ 
public class VmRuleGroup {
   private final UUID vmRuleGroupId = UUID.randomUUID();
   private final ArrayList<VM> vms;
   private String affinityPolarity;
   /**
    * Only stored and returned here; nothing in this class increments it.
    */
   private long numDeployedAntiAffinedSubjects;
   private Map<URI, URI> antiAffinedSubjectHubAssignments;
   
   public VmRuleGroup(){
      vms = new ArrayList<VM>();
      affinityPolarity = null;
   }

   /**
    * The caller's list is kept as is, so addVM and removeVM change that same list, and changes the
    * caller makes show up in the group.
    */
   public VmRuleGroup(ArrayList<VM> vmList){
      vms = vmList;
      affinityPolarity = null;
   }

   /**
    * getId
    * @return UUID
    */
   public UUID getId(){
      return this.vmRuleGroupId;   
   }

   /**
    * addVM
    * @param vm
    */
   public void addVM(VM vm){
      // This check runs only when JVM assertions are enabled.
      assert vm != null;
      
      vms.add(vm);
   }

   /**
    * removeVM
    * @param vm
    */
   public void removeVM(VM vm){
      assert vm != null;
      
      // Removes only the first matching entry; a VM not in the list leaves the list unchanged.
      vms.remove(vm);
   }
   
   /**
    * getVMs
    * @return ArrayList<VM>
    */
   public ArrayList<VM> getVMs(){
      // Returns the live list, so edits to it change the group's membership.
      return vms;
   }

   /**
    * setAffinityPolarity  
    * @param affinityPolarity
    */
   public void setAffinityPolarity(String affinityPolarity ){
      this.affinityPolarity = affinityPolarity;
   }

   /**
    * getNumDeployedAntiAffinedSubjects  
    * @return  long numDeployedAntiAffinedSubjects
    */
   public long getNumDeployedAntiAffinedSubjects(){
    return numDeployedAntiAffinedSubjects;
   }

   /**
    * setNumDeployedAntiAffinedSubjects  
    * @param numDeployedAntiAffinedSubjects
    */
   public void setNumDeployedAntiAffinedSubjects(
         long numDeployedAntiAffinedSubjects ){
      this.numDeployedAntiAffinedSubjects = numDeployedAntiAffinedSubjects;
   }

   /**
    * getVmURIs
    * @return Collection<URI>
    */
   private Collection<URI> getVmURIs(){
      // URIs come out in list order, one per entry, each built by VM.getUri from the VM's random
      // id.
      Collection<URI> vmURIs = new ArrayList<URI>();
      for (VM vm : vms){
         vmURIs.add(vm.getUri());
      }
      return vmURIs;
   }
   
   /**
    * getAffinityRule
    * @return AffinityRule
    */
   public AffinityRule getAffinityRule(){
      // The match is exact and case sensitive, and it drops the hard/soft distinction:
      // "SOFT_ANTI_AFFINE" and "HARD_ANTI_AFFINE" both give ANTI_AFFINITY. A null or unrecognised
      // string leaves polarity null.
      AffinityPolarity polarity = null;
      if (affinityPolarity == null) {
        polarity = null;
      } else {
          if (affinityPolarity.equals("HARD_AFFINE")) {
              polarity = AffinityPolarity.AFFINITY;
          } else if (affinityPolarity.equals("HARD_ANTI_AFFINE")) {
              polarity = AffinityPolarity.ANTI_AFFINITY;
          } else if (affinityPolarity.equals("SOFT_AFFINE")) {
              polarity = AffinityPolarity.AFFINITY;
          } else if (affinityPolarity.equals("SOFT_ANTI_AFFINE")) {
              polarity = AffinityPolarity.ANTI_AFFINITY;
          }
      }
      // Scope is fixed to HOST. The hub map is the last one set, or null if none was set.
      return new AffinityRuleData(
            AffinityScopeType.HOST, 
            polarity,
            getVmURIs(),
            getAntiAffinedSubjectHubAssignments());
   }

   /**
    * getAntiAffinedSubjectHubAssignments
    * @return Map<URI, URI>
    */
   public Map<URI, URI> getAntiAffinedSubjectHubAssignments(){
      return antiAffinedSubjectHubAssignments;
   }

   /**
    * setAntiAffinedSubjectHubAssignments
    * @param antiAffinedSubjectHubAssignments
    */
   public void setAntiAffinedSubjectHubAssignments(
         Map<URI, URI> antiAffinedSubjectHubAssignments){
      this.antiAffinedSubjectHubAssignments = antiAffinedSubjectHubAssignments;
   }
}
