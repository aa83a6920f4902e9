/*
 * Turns a datastore profile into named Datastore objects, following the same three paths as
 * cluster building: look up by reference, build from a template, or build directly. Every
 * datastore created gets the storage size and profile type of the profile that builds it, and it
 * is registered in instanceMap under its name for later references.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.vmware.vcloud.placement.simulator.ProfileType;
import com.vmware.vcloud.placement.simulator.impl.Datastore;

import java.util.HashMap;

public class DatastoreProfile extends Profile{
   Long storage;
   ProfileType profile;
   private HashMap<String, Datastore> buildDatastoreInstance(HashMap<String, Object> instanceMap,
         String entityName, Integer entityNumber){ 
      HashMap<String, Datastore> datastoreMap = new HashMap<String, Datastore>();
      if (entityName == null){
         entityName = name;
         entityNumber = number;
      }
      if (entityNumber != null){
         for (int i = 1; i <= entityNumber; i++){
            // On the template path these are the template's storage and profile type, not this
            // profile's.
            Datastore instance = new Datastore(this.storage, this.profile);
            // For example, name "ds" with number 3 gives "ds-1", "ds-2" and "ds-3", each a
            // separate Datastore with equal settings.
            datastoreMap.put(entityName + "-" + i, instance);
            instanceMap.put(entityName + "-" + i, instance);
         }
      } else {
         Datastore instance = new Datastore(this.storage, this.profile);
         datastoreMap.put(entityName, instance);
         instanceMap.put(entityName, instance);
      }
      return datastoreMap;
   }
   
   private HashMap<String, Datastore> buildDatastoreFromTemplate(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
         // The template's fields set capacity and type, while this profile's name and number set
         // naming and count; a null name falls back to the template's own.
         return ((DatastoreProfile) templateMap.get(template)).buildDatastoreInstance(
               instanceMap, name, number);      
   }
   
   private HashMap<String, Datastore> getDatastoreFromReference(HashMap<String, Object> instanceMap){
      HashMap<String, Datastore> datastoreMap = new HashMap<String, Datastore>();
      
      if(index == null) {
         Datastore instance = (Datastore) instanceMap.get(ref);
         datastoreMap.put(ref, instance);
      } else if (!index.contains("-")) {
         Datastore instance = (Datastore) instanceMap.get(ref + "-" + index);
         datastoreMap.put(ref+"-"+index, instance);
      } else {
         // A range such as "1-3" returns entries "ref-1" to "ref-3", which are null where no such
         // instance was registered.
         String idx[] = index.split("-");
         int from = Integer.valueOf(idx[0]), to = Integer.valueOf(idx[1]);
         for (int i = from; i <= to; i++){
            datastoreMap.put(ref + "-" + i, 
                  (Datastore) instanceMap.get(ref + "-" + i));
         }
         
      } 
      return datastoreMap;
   }
   
   public HashMap<String, Datastore> buildDatastore(HashMap<String, Profile> templateMap,
         HashMap<String, Object> instanceMap){
      // Reference is checked first here, unlike cluster building, so a profile marked both ways
      // resolves by lookup.
      if(this.isReference()){
         return getDatastoreFromReference(instanceMap);
      }
      if(this.isTemplate()){
         return buildDatastoreFromTemplate(templateMap, instanceMap);
      }

      return buildDatastoreInstance(instanceMap, null, null);
   }
}
