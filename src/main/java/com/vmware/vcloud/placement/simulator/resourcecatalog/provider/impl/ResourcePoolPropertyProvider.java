/*
 * Serves simulated clusters as resource-pool objects to a property registry. The constructor
 * builds a map from property name to value type, and setPropertyRegistry registers that map under
 * the resource pool object type. retrieveProperty answers queries by looking up each URI's Cluster
 * through SimMain's cloud simulator and reading one value for each requested name. Both setters
 * are marked required; retrieveProperty reads simMain, so setSimMain must have run before any
 * query.
 */
package com.vmware.vcloud.placement.simulator.resourcecatalog.provider.impl;

import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectInfo;
import com.vmware.pbm.resourcecatalog.ObjectInfoData;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.ObjectPropertySetData;
import com.vmware.pbm.resourcecatalog.PropertyInstance;
import com.vmware.pbm.resourcecatalog.PropertyInstanceData;
import com.vmware.pbm.resourcecatalog.PropertyRegistry;
import com.vmware.pbm.resourcecatalog.provider.PropertyProvider;
import com.vmware.pbm.resourcecatalog.util.Utils;
import com.vmware.ssdc.val.types.ValRefType;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.simulator.ResourceType;
import com.vmware.vcloud.placement.simulator.SimMain;
import com.vmware.vcloud.placement.simulator.impl.Cluster;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;

/**
 * This class is a resource pool property provider.
 */
public class ResourcePoolPropertyProvider implements PropertyProvider {

   private PropertyRegistry propertyRegistry;
   private SimMain simMain;
   /**
    * Keys are the names callers may request, and values are the types advertised to the registry;
    * retrieveProperty has one branch for each of these thirteen names.
    */
   private final Map<String, Class<?>> properties;
   private final Logger logger = LoggerHelper.getLogger(ResourcePoolPropertyProvider.class.getName());
   private static final String NAME = "name";
   private static final String MEMORY_MB = "memoryMB";
   private static final String MEMORY_TOTAL_MB = "memoryTotalMB";
   private static final String MAX_NUM_CPU = "maxNumCpu";
   private static final String CPU_MHZ = "cpuMHz";
   private static final String CPU_TOTAL_MHZ = "cpuTotalMHz";
   private static final String STORAGE_MB = "storageMB";
   private static final String STORAGE_TOTAL_MB = "storageTotalMB";
   private static final String STORAGE_TIER = "storageTier";
   private static final String HARDWARE_VERSION = "hardwareVersion";
   private static final String DATASTORE = "datastore";
   private static final String RP_CONFIG_STATUS = "resourcePoolConfigStatus";
   private static final String NUM_HOSTS = "numHosts";

   /**
    * To add a property, put it here and add a matching branch in retrieveProperty, keeping the
    * types consistent: maxNumCpu is registered as Short because its branch calls shortValue().
    */
   public ResourcePoolPropertyProvider() {
      properties = new HashMap<String, Class<?>>();
      properties.put(NAME, String.class);
      properties.put(MEMORY_MB, Long.class);
      properties.put(MEMORY_TOTAL_MB, Long.class);
      properties.put(MAX_NUM_CPU, Short.class);
      properties.put(CPU_MHZ, Long.class);
      properties.put(CPU_TOTAL_MHZ, Long.class);
      properties.put(STORAGE_MB, Long.class);
      properties.put(STORAGE_TOTAL_MB, Long.class);
      // These three are registered as raw Collection, while their branches hold a
      // Collection<String> for storageTier and hardwareVersion and a Collection<URI> for
      // datastore.
      properties.put(STORAGE_TIER, Collection.class);
      properties.put(HARDWARE_VERSION, Collection.class);
      properties.put(DATASTORE, Collection.class);
      properties.put(RP_CONFIG_STATUS, String.class);
      properties.put(NUM_HOSTS, Long.class);
   }

   @Required
   public void setPropertyRegistry(PropertyRegistry propertyRegistry) {
      this.propertyRegistry = propertyRegistry;
      // Register the properties with
      // PBM
      ObjectInfoData oid = Utils.getObjectInfo(ValRefType.RESOURCE_POOL.toString(), properties);
      // The set holds only the resource pool object info, since this provider describes just that
      // one type.
      Set<ObjectInfo> oi = new HashSet<ObjectInfo>();
      oi.add(oid);

      this.propertyRegistry.registerPropertyTypes(this, oi);
   }

   @Required
   public void setSimMain(SimMain simMain) {
      this.simMain = simMain;
   }

   /**
    * Retrieve property data for the give objects.
    */
   @Override
   public Set<ObjectPropertySet> retrieveProperty(Set<URI> object, Set<String> property)
         throws InvalidArgumentException {
      // A null or empty set of objects or properties yields null rather than an empty set, so
      // callers must check for null.
      if (object == null || object.size() == 0 || property == null || property.size() == 0) {
         return null;
      }

      // Each URI produces exactly one ObjectPropertySet, so the object count is used as the
      // initial capacity.
      Set<ObjectPropertySet> objPropSet = new HashSet<ObjectPropertySet>(object.size());
      for (URI uri : object) {
         Set<PropertyInstance<?>> retrievedProps = new HashSet<PropertyInstance<?>>(
               property.size());
         // The lookup result is not checked. If it is null, each property read throws a
         // NullPointerException, which the generic catch below logs, and the URI ends up with an
         // empty property set.
         Cluster cluster = simMain.getCloudSimulator().getCluster(uri);
         // Process each requested property
         for (String prop : property) {
            PropertyInstanceData<?> propData = null;
            try {
               if (prop.equals(NAME)) {
                  propData = new PropertyInstanceData<String>(prop, cluster.getName());
               } else if (prop.equals(MEMORY_MB)) {
                  propData = new PropertyInstanceData<Long>(prop,
                        cluster.getAvailableCapacity(ResourceType.MEM));
               } else if (prop.equals(MEMORY_TOTAL_MB)) {
                  propData = new PropertyInstanceData<Long>(prop,
                        cluster.getTotalCapacity(ResourceType.MEM));
               } else if (prop.equals(CPU_MHZ)) {
                  propData = new PropertyInstanceData<Long>(prop,
                        cluster.getAvailableCapacity(ResourceType.CPU));
               } else if (prop.equals(CPU_TOTAL_MHZ)) {
                  propData = new PropertyInstanceData<Long>(prop,
                        cluster.getTotalCapacity(ResourceType.CPU));
               } else if (prop.equals(STORAGE_MB)) {
                  propData = new PropertyInstanceData<Long>(prop,
                        cluster.getAvailableCapacity(ResourceType.STORAGE));
               } else if (prop.equals(STORAGE_TOTAL_MB)) {
                  propData = new PropertyInstanceData<Long>(prop,
                        cluster.getTotalCapacity(ResourceType.STORAGE));
               } else if (prop.equals(STORAGE_TIER)) {
                  propData = new PropertyInstanceData<Collection<String>>(prop,
                        cluster.getStorageTierAndCapacity());
               } else if (prop.equals(HARDWARE_VERSION)) {
                  propData = new PropertyInstanceData<Collection<String>>(prop,
                        Collections.singletonList(cluster.getHardwareVersion().toString()));
               } else if (prop.equals(DATASTORE)) {
                  propData = new PropertyInstanceData<Collection<URI>>(prop,
                        cluster.getDatastoreURIs());
               } else if (prop.equals(MAX_NUM_CPU)) {
                  // The CPU count is narrowed to short to match the registered Short type. A value
                  // outside -32768..32767 wraps, for example 40000 becomes -25536.
                  propData = new PropertyInstanceData<Short>(prop, cluster.getMaxCpuNum().shortValue());
               } else if (prop.equals(RP_CONFIG_STATUS)) {
                  propData = new PropertyInstanceData<String>(prop, cluster.getConfigStatus());
               } else if (prop.equals(NUM_HOSTS)) {
                  // The int host count is widened to long to match the Long type registered for
                  // numHosts.
                  propData = new PropertyInstanceData<Long>(prop,
                        Integer.valueOf(cluster.getNumHosts()).longValue());
               }

               else {
                  // An unregistered name fails the whole call instead of being skipped, and no
                  // partial result is returned.
                  throw new InvalidArgumentException(ValRefType.RESOURCE_POOL.toString(), prop);
               }
            } catch (InvalidArgumentException e) {
               // The rethrow keeps the argument error from being swallowed by the generic catch
               // that follows.
               throw e;
            } catch (Exception simulatorException) {
               // Only the exception's string is logged. propData stays null, so the property is
               // omitted below and the remaining properties are still processed.
               logger.error(simulatorException.toString());
            }
            // A property whose value could not be read is left out, not added as null.
            if (propData != null) {
               retrievedProps.add(propData);
            }
         }

         // The set is added even when retrievedProps is empty, so every requested URI appears in
         // the result.
         ObjectPropertySet opSet = new ObjectPropertySetData(uri, retrievedProps);
         objPropSet.add(opSet);
      }
      return objPropSet;
   }

}
