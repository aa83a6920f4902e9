/*
 * Builds or looks up virtual disks, each made from this profile's capacity and profile type. They
 * are returned by key and also stored in the shared instanceMap. Unlike the VM and rule group
 * builders, buildVirtualDisks tests isReference before isTemplate. Built keys may carry a prefix,
 * such as the owning VM's key. Reference lookups rebuild the same key shapes from vmRef, vmIndex,
 * ref and index, so they find disks that were built under a VM.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.impl.VirtualDisk;

import java.util.HashMap;

public class VirtualDiskProfile extends Profile {
	Long capacity;
	ProfileType profile;
	/**
	 * vmRef and vmIndex name the VM whose disks a reference points at. vmIndex may be one number
	 * or an inclusive range a-b.
	 */
	String vmRef;
	String vmIndex;
	
	/**
	 * The key prefix is entityName, or this profile's name when entityName is null, with idxPrefix
	 * and a dash in front when idxPrefix is given. The count comes from this profile only when
	 * entityName is null. For example, idxPrefix web-2 on the template path, with name d and
	 * number 2, gives web-2-d-1 and web-2-d-2.
	 */
	private HashMap<String, VirtualDisk> buildVirtualDiskInstance(HashMap<String, Object> instanceMap, String entityName, Integer entityNumber, String idxPrefix){
		HashMap<String, VirtualDisk> virtualDiskMap = new HashMap<String, VirtualDisk>();
		String prefix; 
		if(idxPrefix == null){
			if(entityName == null){
				prefix = this.name;
				entityNumber = this.number;
			}else{
				prefix = entityName;
			}
		}else{
			if(entityName == null){
				entityNumber = this.number;
				prefix = idxPrefix + "-" +this.name;
			}else{
				prefix = idxPrefix + "-" + entityName;
			}
		}
		if(entityNumber != null){
			for(int i = 1; i <= entityNumber; i++){
				VirtualDisk instance = new VirtualDisk(this.capacity, this.profile);
				virtualDiskMap.put(prefix+"-"+i, instance);
				instanceMap.put(prefix+"-"+i, instance);
			}
		}else{
			VirtualDisk instance = new VirtualDisk(this.capacity, this.profile);
			virtualDiskMap.put(prefix, instance);
			instanceMap.put(prefix, instance);
		}
		return virtualDiskMap;
	}
	
	private HashMap<String, VirtualDisk> buildVirtualDiskFromTemplate(HashMap<String, Profile> templateMap, HashMap<String, Object> instanceMap, String idxPrefix){
		return ((VirtualDiskProfile)templateMap.get(template)).buildVirtualDiskInstance(instanceMap, this.name, this.number, idxPrefix);
	}
	
	/**
	 * With no vmIndex the prefix is vmRef-ref, or just ref when vmRef is null. With a vmIndex it
	 * is vmRef-vmIndex-ref for each VM index. The index handling below is then applied to that
	 * prefix. For example, vmRef web, vmIndex 1-2, ref d and index 1 read web-1-d-1 and web-2-d-1.
	 * Absent keys map to null.
	 */
	private HashMap<String, VirtualDisk> getVirtualDiskFromReference(HashMap<String, Object> instanceMap){
		HashMap<String, VirtualDisk> VirtualDiskMap = new HashMap<String, VirtualDisk>();
		if(vmIndex == null){
			String prefix;
			if(vmRef != null)
				prefix = vmRef + "-" + ref;
			else
				prefix = ref;
			if(index == null){
				VirtualDisk instance = (VirtualDisk) instanceMap.get(prefix);
				VirtualDiskMap.put(prefix, instance);
			}else if(!index.contains("-")){
				VirtualDisk instance = (VirtualDisk) instanceMap.get(prefix+"-"+index);
				VirtualDiskMap.put(prefix+"-"+index, instance);
			}else{
				String[] idx = index.split("-");
				int from = Integer.valueOf(idx[0]);
				int to = Integer.valueOf(idx[1]);
				for(int i = from; i <= to; i++){
					VirtualDiskMap.put(prefix+"-"+i, (VirtualDisk) instanceMap.get(prefix+"-"+i));
				}
			}
		}else{
			if(!vmIndex.contains("-")){
				String prefix = vmRef + "-" +vmIndex + "-" + ref;
				if(index == null){
					VirtualDisk instance = (VirtualDisk) instanceMap.get(prefix);
					VirtualDiskMap.put(prefix, instance);
				}else if(!index.contains("-")){
					VirtualDisk instance = (VirtualDisk) instanceMap.get(prefix+"-"+index);
					VirtualDiskMap.put(prefix+"-"+index, instance);
				}else{
					String[] idx = index.split("-");
					int from = Integer.valueOf(idx[0]);
					int to = Integer.valueOf(idx[1]);
					for(int i = from; i <= to; i++){
						VirtualDiskMap.put(prefix+"-"+i, (VirtualDisk) instanceMap.get(prefix+"-"+i));
					}
				}
			}else{
				// The outer loop runs over the VM index range, ends included, and the inner index
				// handling is repeated for each VM.
				int cFrom = Integer.valueOf(vmIndex.split("-")[0]);
				int cTo = Integer.valueOf(vmIndex.split("-")[1]);
				for(int j = cFrom; j <= cTo; j++){
					String prefix = vmRef + "-" + j + "-" + ref;
					if(index == null){
						VirtualDisk instance = (VirtualDisk) instanceMap.get(prefix);
						VirtualDiskMap.put(prefix, instance);
					}else if(!index.contains("-")){
						VirtualDisk instance = (VirtualDisk) instanceMap.get(prefix+"-"+index);
						VirtualDiskMap.put(prefix+"-"+index, instance);
					}else{
						String[] idx = index.split("-");
						int from = Integer.valueOf(idx[0]);
						int to = Integer.valueOf(idx[1]);
						for(int i = from; i <= to; i++){
							VirtualDiskMap.put(prefix+"-"+i, (VirtualDisk) instanceMap.get(prefix+"-"+i));
						}
					}
				}
			}
		}
		return VirtualDiskMap;
	}
	
	public HashMap<String, VirtualDisk> buildVirtualDisks(HashMap<String, Profile> templateMap, 
														  HashMap<String, Object> instanceMap,
														  String indexPrefix){
		// Reference is checked first, so a profile for which both isReference and isTemplate hold
		// is looked up rather than built.
		if(this.isReference()){
			return getVirtualDiskFromReference(instanceMap);
		}else if(this.isTemplate()){
			return buildVirtualDiskFromTemplate(templateMap, instanceMap, indexPrefix);
		}else{
			return buildVirtualDiskInstance(instanceMap, null, null, indexPrefix);
		}
	}

}
