/*
 * Builds or looks up VM rule groups, copying the affinity polarity and the deployed anti-affined
 * subject count into each new group. Dispatch follows the VM builder: template first, then
 * reference, else this profile's own fields. Results are returned by key and also stored in the
 * shared instanceMap.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.impl.VmRuleGroup;

import java.util.HashMap;

public class VmRuleGroupProfile extends Profile {

    String            affinityPolarity;
    /**
     * This field is primitive, so a profile that never sets it gives 0 to every group.
     */
    long              numDeployedAntiAffinedSubjects;

    /**
     * Uses the same key scheme as VM references: ref, ref-index, or each ref-i over an inclusive
     * range such as 1-3. Unknown keys give null values.
     */
    private HashMap<String, VmRuleGroup> getVmRuleGroupFromReference(HashMap<String, Object> instanceMap){
	HashMap<String, VmRuleGroup> vmRuleGroupMap = new HashMap<String, VmRuleGroup>();
	if(index == null){
	    VmRuleGroup instance = (VmRuleGroup) instanceMap.get(ref);
	    vmRuleGroupMap.put(ref, instance);
	}else if(!index.contains("-")){
	    VmRuleGroup instance = (VmRuleGroup) instanceMap.get(ref+"-"+index);
	    vmRuleGroupMap.put(ref+"-"+index, instance);
	}else{
	    String[] idx = index.split("-");
	    int from = Integer.valueOf(idx[0]);
	    int to = Integer.valueOf(idx[1]);
	    for(int i = from; i <= to; i++){
		vmRuleGroupMap.put(ref+"-"+i, (VmRuleGroup) instanceMap.get(ref+"-"+i));
	    }
	}
	return vmRuleGroupMap;
    }

    private HashMap<String, VmRuleGroup> buildVmRuleGroupFromTemplate(HashMap<String, Profile> templateMap, HashMap<String, Object> instanceMap){
	return ((VmRuleGroupProfile)templateMap.get(template)).buildVmRuleGroupInstance(templateMap, instanceMap, this.name, this.number);
    }

    private HashMap<String, VmRuleGroup> buildVmRuleGroupInstance(HashMap<String, Profile> templateMap, HashMap<String, Object> instanceMap, String entityName, Integer entityNumber){
	HashMap<String, VmRuleGroup> vmRuleGroupMap = new HashMap<String, VmRuleGroup>();
	// A name passed from the template path keeps the caller's number, even when that number is
	// null. A null number gives one group keyed by the bare name; otherwise the groups are keyed
	// name-1 through name-number.
	if(entityName == null){
	    entityName = this.name;
	    entityNumber = this.number;
	}
	if(entityNumber != null){
	    for(int i = 1; i <= entityNumber; i++){
		VmRuleGroup instance = new VmRuleGroup();
		instance.setAffinityPolarity(this.affinityPolarity);
		instance.setNumDeployedAntiAffinedSubjects(this.numDeployedAntiAffinedSubjects);
		vmRuleGroupMap.put(entityName+"-"+i, instance);
		instanceMap.put(entityName+"-"+i, instance);
	    }
	}else{
	    VmRuleGroup instance = new VmRuleGroup();
	    instance.setAffinityPolarity(this.affinityPolarity);
	    instance.setNumDeployedAntiAffinedSubjects(this.numDeployedAntiAffinedSubjects);
	    vmRuleGroupMap.put(entityName, instance);
	    instanceMap.put(entityName, instance);
	}
	return vmRuleGroupMap;
    }

    public HashMap<String, VmRuleGroup> buildVmRuleGroups(HashMap<String, Profile> templateMap,
							  HashMap<String, Object> instanceMap){
	if(this.isTemplate())
	    return buildVmRuleGroupFromTemplate(templateMap, instanceMap);
	else if (this.isReference())
	    return getVmRuleGroupFromReference(instanceMap);
	else
	    return buildVmRuleGroupInstance(templateMap, instanceMap, null, null);
    }
}
