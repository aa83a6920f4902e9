/*
 * Creates or looks up simulator Host objects for one host entry of the inventory or scenario XML.
 * buildHost takes one of three paths. A ref looks up hosts already in instanceMap by composed
 * keys. A template copies capacities from a named HostProfile in templateMap, and otherwise the
 * entry's own fields create new hosts. New hosts go into instanceMap under the same keys as in the
 * returned map, and later references and connections resolve against those keys, which have the
 * form [prefix-]name[-i] with i counting from 1 when number is set.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.impl.Host;

import java.util.HashMap;

public class HostProfile extends Profile {
   
   /**
    * cpu, mem, version and cpuNum are passed straight to each new Host's constructor.
    */
   Long cpu;
   Long mem;
   Long version;
   Long cpuNum;
   /**
    * Cluster name part of a referenced host's key; when cIndex is set, the cluster index follows
    * it.
    */
   String cRef;
   /**
    * Either a single cluster index or an inclusive range "from-to"; when set, keys take the form
    * cRef-j-ref.
    */
   String cIndex;
   
   /*
    * Build the host instances by instances map
    * Use full address when create instance, since no reference
    */
   private HashMap<String, Host> buildHostInstance(final HashMap<String, Object> instanceMap, 
            final String entityName, final Integer entityNumber, final String idxPrefix) {
      HashMap<String, Host> hostMap = new HashMap<>();
      
      String prefix;
      Integer number;
      Host instance;
      
      // When building from a template the caller supplies name and number, so the template
      // contributes only capacities; a non-null idxPrefix, such as a cluster name, is placed in
      // front with a dash.
      if (idxPrefix == null) {
         if (entityName == null) {
            prefix = this.name;
            number = this.number;
         } else {
            prefix = entityName;
            number = entityNumber;
         }
      } else {
         if (entityName == null) {
            prefix = idxPrefix + "-" + this.name;
            number = this.number;
         } else {
            prefix = idxPrefix + "-" + entityName;
            number = entityNumber;
         }
      }
      
      // Example: idxPrefix "c1", name "h" and number 3 give keys c1-h-1, c1-h-2 and c1-h-3, each a
      // separate Host; a key already in instanceMap is overwritten.
      if (number != null) {
         for (int i = 1; i <= number; i++) {
            instance = new Host(this.cpu, this.mem, this.version, this.cpuNum); 
            hostMap.put(prefix + "-" + i, instance);  
            instanceMap.put(prefix + "-" + i, instance);
         }
      } else {
         instance = new Host(this.cpu, this.mem, this.version, this.cpuNum);  
         hostMap.put(prefix, instance);  
         instanceMap.put(prefix, instance);
      }
   
      return hostMap;
   }
   
   /*
    * Build the host instance set from templates
    */
   private HashMap<String, Host> buildHostFromTemplate(final HashMap<String, Profile> templateMap, 
                          final HashMap<String, Object> instanceMap, final String idxPrefix) {
      // The template name must map to a HostProfile in templateMap; the template's own
      // buildHostInstance runs, but with this entry's name and number.
      HostProfile host = (HostProfile) templateMap.get(this.template);
      HashMap<String, Host> hostMap = host.buildHostInstance(instanceMap, this.name, this.number, idxPrefix);

      return hostMap;
   }
   
   /*
    * Use the host references of instanceMap
    * Also include cluster reference
    */
   private HashMap<String, Host> getHostFromReference(final HashMap<String, Object> instanceMap) {
      
      HashMap<String, Host> hostMap = new HashMap<>();
      
      // Keys follow the naming that buildHostInstance uses: an index of "2" picks one host, "1-3"
      // picks hosts 1 through 3 inclusive, and no index uses the bare prefix. Keys absent from
      // instanceMap are still put in the result, with null values.
      if (this.cIndex == null) {   // No cluster index
         String prefix;
         Host instance;
         
         if(this.cRef != null) {
            prefix = this.cRef + "-" + this.ref;   
         } else {
            prefix = this.ref;
         }

         if (this.index == null) {
            instance = (Host) instanceMap.get(prefix);
            hostMap.put(prefix, instance);
         } else if (!this.index.contains("-")) {
            instance = (Host) instanceMap.get(prefix + "-" + this.index);
            hostMap.put(prefix + "-" + this.index, instance);
         } else {
            String[] idx = this.index.split("-");
            int from = Integer.valueOf(idx[0]);
            int to = Integer.valueOf(idx[1]);

            for (int i = from; i <= to; i++) {
               hostMap.put(prefix + "-" + i, (Host)instanceMap.get(prefix + "-" + i));
            }
         }
      } else {   // Have cluster index
         String prefix;
         
         if (!this.cIndex.contains("-")) {   // Only have one cluster
            prefix = this.cRef + "-" + this.cIndex + "-" + this.ref;
            Host instance;

            if (this.index == null) {
               instance = (Host) instanceMap.get(prefix);
               hostMap.put(prefix, instance);
            } else if (!this.index.contains("-")) {
               instance = (Host) instanceMap.get(prefix + "-" + this.index);
               hostMap.put(prefix + "-" + this.index, instance);
            } else {
               String[] idx = this.index.split("-");
               int from = Integer.valueOf(idx[0]);
               int to = Integer.valueOf(idx[1]);

               for (int i = from; i <= to; i++) {
                  hostMap.put(prefix + "-" + i, (Host)instanceMap.get(prefix + "-" + i));
               }
            }
         } else {    // Have cluster range
            // Example: cRef c, cIndex 1-2, ref h and index 1-3 yield six keys, from c-1-h-1 to
            // c-2-h-3.
            int cFrom = Integer.valueOf(this.cIndex.split("-")[0]);
            int cTo = Integer.valueOf(this.cIndex.split("-")[1]);
            
            for (int j = cFrom; j <= cTo; j++) {
               prefix = this.cRef + "-" + j + "-" + this.ref;
               Host instance;

               if (this.index == null) {
                  instance = (Host) instanceMap.get(prefix);
                  hostMap.put(prefix, instance);
               } else if (!this.index.contains("-")) {
                  instance = (Host) instanceMap.get(prefix + "-" + this.index);
                  hostMap.put(prefix + "-" + this.index, instance);
               } else {
                  String[] idx = this.index.split("-");
                  int from = Integer.valueOf(idx[0]);
                  int to = Integer.valueOf(idx[1]);

                  for (int i = from; i <= to; i++) {
                     hostMap.put(prefix + "-" + i, (Host)instanceMap.get(prefix + "-" + i));
                  }
               }
            }
         }
      }
      
      return hostMap;
      
   }
   
   public HashMap<String, Host> buildHost(final HashMap<String, Profile> templateMap, 
            final HashMap<String, Object> instanceMap, final String indexPrefix) {
      
      // A ref takes precedence over a template; indexPrefix is used only by the two building
      // paths.
      if (isReference()) { 
         return getHostFromReference(instanceMap);
      } else if (isTemplate()) {
         return buildHostFromTemplate(templateMap, instanceMap, indexPrefix);
      } else {
         return buildHostInstance(instanceMap, null, null, indexPrefix);
      }

   }

}
