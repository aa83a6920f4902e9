/*
 * Turns a VM profile into VM objects, returned by key and also stored in the shared instanceMap,
 * where later reference profiles look them up by the same keys. buildVMs checks isTemplate first,
 * then isReference, and otherwise builds from this profile's own fields. A template build runs the
 * template's builder with this profile's name and number. Capacities, rule group and disks then
 * come from the template, while the keys come from this profile.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.impl.VM;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;
import com.vmware.vcloud.placement.simulator.impl.VmRuleGroup;

import java.util.HashMap;
import java.util.HashSet;

public class VMProfile extends Profile {
	
	/**
	 * Configured, limit and reserved CPU and memory are applied in pairs to every VM built. They
	 * are boxed, so an unset value reaches the VM setters as null.
	 */
	Long cpu;
	Long mem;
	Long cpuLimit;
	Long memLimit;
	Long cpuReserved;
	Long memReserved;
	VmRuleGroupProfile vmRuleGroup;
	HashSet<VirtualDiskProfile> vdisks;
	
	/**
	 * Looks up VMs that were already built. With no index the key is ref itself, a plain index
	 * gives ref-index, and a range a-b includes both ends. For example, ref web with index 2-4
	 * reads web-2, web-3 and web-4. An absent key maps to null, and a non-numeric bound throws
	 * NumberFormatException.
	 */
	private HashMap<String, VM> getVMFromReference(HashMap<String, Object> instanceMap){
		HashMap<String, VM> vmMap = new HashMap<String, VM>();
		if(index == null){
			VM instance = (VM) instanceMap.get(ref);
			vmMap.put(ref, instance);
		}else if(!index.contains("-")){
			VM instance = (VM) instanceMap.get(ref+"-"+index);
			vmMap.put(ref+"-"+index, instance);
		}else{
			String[] idx = index.split("-");
			int from = Integer.valueOf(idx[0]);
			int to = Integer.valueOf(idx[1]);
			for(int i = from; i <= to; i++){
				vmMap.put(ref+"-"+i, (VM) instanceMap.get(ref+"-"+i));
			}
		}
		return vmMap;
	}
	
	private HashMap<String, VM> buildVMFromTemplate(HashMap<String, Profile> templateMap, HashMap<String, Object> instanceMap){
		return ((VMProfile)templateMap.get(template)).buildVMInstance(templateMap, instanceMap, this.name, this.number);
	}
	
	private HashMap<String, VM> buildVMInstance(HashMap<String, Profile> templateMap, HashMap<String, Object> instanceMap, String entityName, Integer entityNumber){
		HashMap<String, VM> vmMap = new HashMap<String, VM>();
		// A null name means a direct build, so this profile's own name and number are used. On the
		// template path a null number from the caller gives a single VM, even if the template has
		// a number.
		if(entityName == null){
			entityName = this.name;
			entityNumber = this.number;
		}
		if(entityNumber != null){
			for(int i = 1; i <= entityNumber; i++){
				VM instance = new VM();
				instance.setConfiguredCapacity(this.cpu, this.mem);
				instance.setLimitCapacity(this.cpuLimit, this.memLimit);
				instance.setReservedCapacity(this.cpuReserved, this.memReserved);
				if(this.vmRuleGroup != null){
					// This runs once per VM, so unless the rule group profile is a reference, each
					// VM gets a newly built group.
					HashMap<String, VmRuleGroup> vmGroupMap = this.vmRuleGroup.buildVmRuleGroups(templateMap, instanceMap);
					assert(vmGroupMap.size() < 2);
					for(VmRuleGroup iter : vmGroupMap.values()){
						instance.setVmRuleGroup(iter);
						iter.addVM(instance);
					}
				}
				// A profile declared without vdisks builds a VM with no disks.
				if(this.vdisks != null){
					for(VirtualDiskProfile vdiskProfile : this.vdisks){
						// Disk keys are prefixed with this VM's key. For VM web-3, a disk profile
						// named d with no number yields web-3-d.
						HashMap<String, VirtualDisk> virtualDiskMap = vdiskProfile.buildVirtualDisks(templateMap, instanceMap, entityName+"-"+i);
						for(VirtualDisk vdisk: virtualDiskMap.values()){
							instance.addVirtualDisk(vdisk);
						}
					}
				}
				vmMap.put(entityName+"-"+i, instance);
				instanceMap.put(entityName+"-"+i, instance);
			}
		}else{
			VM instance = new VM();
			instance.setConfiguredCapacity(this.cpu, this.mem);
			instance.setLimitCapacity(this.cpuLimit, this.memLimit);
			instance.setReservedCapacity(this.cpuReserved, this.memReserved);
			if(this.vmRuleGroup != null){
				HashMap<String, VmRuleGroup> vmGroupMap = this.vmRuleGroup.buildVmRuleGroups(templateMap, instanceMap);
				assert(vmGroupMap.size() < 2);
				for(VmRuleGroup iter : vmGroupMap.values()){
					instance.setVmRuleGroup(iter);
					iter.addVM(instance);
				}
			}
			if(this.vdisks != null){
				for(VirtualDiskProfile vdiskProfile : this.vdisks){
					HashMap<String, VirtualDisk> vdiskMap = vdiskProfile.buildVirtualDisks(templateMap, instanceMap, entityName);
					for(VirtualDisk iter: vdiskMap.values()){
						instance.addVirtualDisk(iter);
					}
				}
			}
			vmMap.put(entityName, instance);
			instanceMap.put(entityName, instance);
		}
		return vmMap;
	}
	
	public HashMap<String, VM> buildVMs(HashMap<String, Profile> templateMap, HashMap<String, Object> instanceMap){
		if(this.isTemplate())
			return buildVMFromTemplate(templateMap, instanceMap);
		else if (this.isReference())
			return getVMFromReference(instanceMap);
		else
			return buildVMInstance(templateMap, instanceMap, null, null);
	}
}
