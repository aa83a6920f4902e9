/*
 * Turns a cluster profile into named Cluster objects along one of three paths chosen by
 * buildCluster: build from a template profile, look up clusters already registered in instanceMap,
 * or build directly from this profile. Newly built clusters are also put into instanceMap under
 * their names, so a referenced cluster must be built before the reference is resolved. Each
 * cluster gets its hosts from every HostProfile in the hosts set, and buildHost is given the
 * cluster's name.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.impl.Cluster;
import com.vmware.vcloud.placement.simulator.impl.Host;

import java.util.HashMap;
import java.util.HashSet;

public class ClusterProfile extends Profile{
   HashSet<HostProfile> hosts;
   private HashMap<String, Cluster> getClusterFromReference(HashMap<String, Object> instanceMap){
      HashMap<String, Cluster> clusterMap = new HashMap<String, Cluster>();
      
      // Cases of index: null looks up ref itself; "3" looks up "ref-3"; "2-4" looks up "ref-2",
      // "ref-3" and "ref-4". A name not found in instanceMap is stored with a null value. A
      // non-numeric bound makes Integer.valueOf throw NumberFormatException.
      if(index == null) {
         Cluster instance = (Cluster) instanceMap.get(ref);
         clusterMap.put(ref, instance);
      } else if (!index.contains("-")) {
         Cluster instance = (Cluster) instanceMap.get(ref + "-" + index);
         clusterMap.put(ref+"-"+index, instance);
      } else {
         String idx[] = index.split("-");
         int from = Integer.valueOf(idx[0]), to = Integer.valueOf(idx[1]);
         for (int i = from; i <= to; i++){
            clusterMap.put(ref + "-" + i, 
                  (Cluster) instanceMap.get(ref + "-" + i));
         }
         
      } 
      return clusterMap;
   }
   
   private HashMap<String, Cluster> buildClusterFromTemplate(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
         // The template supplies the hosts, and this profile supplies the name and count. If this
         // profile's name is null, the template's own name and number are used instead.
         return ((ClusterProfile) templateMap.get(template)).buildClusterInstance(
               templateMap, instanceMap, name, number);
   }

   private HashMap<String, Cluster> buildClusterInstance(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap, String entityName, Integer entityNumber){
      HashMap<String, Cluster> clusterMap = new HashMap<String, Cluster>();
      // A null name means a direct build, so this profile's own name and number apply.
      if (entityName == null){
         entityName = name;
         entityNumber = number;
      }
      // With name "c" and number 2, this loop builds "c-1" and "c-2", and hosts are built under
      // each of those names. A number of 0 or less yields an empty map.
      if (entityNumber != null){
         for (int i = 1; i <= entityNumber; i++){
            Cluster instance = new Cluster();     
            for (HostProfile host : hosts){
               HashMap<String, Host> hostMap = host.
                     buildHost(templateMap, instanceMap, entityName+"-"+i);
               for (Host iter: hostMap.values()){
                  instance.addHost(iter);
               }
            }
            clusterMap.put(entityName + "-" + i, instance);
            // An existing entry with the same name in instanceMap is overwritten.
            instanceMap.put(entityName + "-" + i, instance);
         }
      } else {
         Cluster instance = new Cluster();     
         for (HostProfile host : hosts){
            HashMap<String, Host> hostMap = host.
                  buildHost(templateMap, instanceMap, entityName);
            for (Host iter: hostMap.values()){
               instance.addHost(iter);
            }
         }
         clusterMap.put(entityName, instance);
         instanceMap.put(entityName, instance);
      }
      return clusterMap;
   }
   
   public HashMap<String, Cluster> buildCluster(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
      // Template is checked before reference, so a profile that is both is built from its
      // template.
      if(this.isTemplate()){
         return buildClusterFromTemplate(templateMap, instanceMap);
      }

      if(this.isReference()){
         return getClusterFromReference(instanceMap);
      }
      return buildClusterInstance(templateMap, instanceMap, null, null);
   }
}
