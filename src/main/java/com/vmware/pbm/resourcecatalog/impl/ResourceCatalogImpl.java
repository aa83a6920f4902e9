/*
 * Answers resource catalog queries by delegating to an object registry and a property registry.
 * Instance enumeration asks every object provider registered for a type and unions their URIs.
 * Property retrieval turns each object URI into type/property tuples and asks the property
 * registry which provider serves which tuples. It then calls each provider with its property names
 * and merges the returned sets so each object URI appears once. The logger records providers that
 * return null.
 */
package com.vmware.pbm.resourcecatalog.impl;

import com.vmware.pbm.resourcecatalog.InvalidArgumentException;
import com.vmware.pbm.resourcecatalog.ObjectInfo;
import com.vmware.pbm.resourcecatalog.ObjectPropertySet;
import com.vmware.pbm.resourcecatalog.ObjectPropertySetData;
import com.vmware.pbm.resourcecatalog.PropertyInstance;
import com.vmware.pbm.resourcecatalog.ResourceCatalog;
import com.vmware.pbm.resourcecatalog.provider.ObjectProvider;
import com.vmware.pbm.resourcecatalog.provider.PropertyProvider;
import com.vmware.ssdc.val.types.VALRef;
import com.vmware.ssdc.val.types.VALRefFactory;
import com.vmware.vcloud.common.diagnostics.Diagnostics;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceCatalogImpl implements ResourceCatalog {

    private final ObjectRegistryInternal objectRegistry;
    private final PropertyRegistryInternal propertyRegistry;
    private final Logger logger;
    /**
     * Both registries are stored as given and used on every call; neither is checked for null
     * here.
     */
    public ResourceCatalogImpl(ObjectRegistryInternal objectRegistry,
                        PropertyRegistryInternal propertyRegistry) {
        this.objectRegistry = objectRegistry;
        this.propertyRegistry = propertyRegistry;
        this.logger = LoggerHelper.getLogger(ResourceCatalogImpl.class.getName());
    }

    @Override
    public Set<String> enumerateType() {
        return objectRegistry.getObjectTypes();
    }

    @Override
    public ObjectInfo enumerateProperties(String objectType) {
        return propertyRegistry.getProperties(objectType);
    }

    @Override
    @Diagnostics
    public Set<URI> enumerateInstance(String objectType) {
        // The registry lookup takes a set of types, so the single requested type is wrapped in a
        // one-element set.
        Set<String> objectTypes = new HashSet<String>();
        objectTypes.add(objectType);
        Map<String, Set<ObjectProvider>> providers = objectRegistry.getObjectProvider(objectTypes);
        // Relies on the registry returning an entry for the requested type, even when no provider
        // serves it.
        assert (providers.containsKey(objectType));
        Set <URI> objects = new HashSet<URI>();
        // Unions the results of every provider; a HashSet collapses duplicates and null results
        // are skipped. For example, A returning {u1,u2}, B returning null and C returning {u2}
        // gives {u1,u2}.
        for(ObjectProvider provider: providers.get(objectType)) {
            Set <URI> instances = provider.enumerateInstance(objectType);
            if (instances != null) {
                objects.addAll(instances);
            }
        }
        return objects;
    }

    /**
     * Pairs one object type with each property name. For example, type "T" and properties
     * {"a","b"} give two tuples, (T,a) and (T,b).
     */
    private Set<TypePropertyTuple> constructTypePropertyTuple(String objectType,
                                                                  Set<String> property) {
        assert(objectType != null && property != null);

        Set<TypePropertyTuple> tuples = new HashSet<TypePropertyTuple>(property.size());

        for(String prop: property) {
            TypePropertyTuple tuple = new TypePropertyTuple(objectType, prop);
            tuples.add(tuple);
        }

        return tuples;
    }

    /**
     * Merges entries that share an object URI into one ObjectPropertySetData. For example,
     * (u1,{p1}) and (u1,{p2}) become (u1,{p1,p2}), and entries for other URIs pass through
     * unchanged.
     */
    private Set<ObjectPropertySet> normalizeObjectPropertySet(Set<ObjectPropertySet> objPropSet) {
       Map<URI, Set<PropertyInstance<?>>> objectPropertyMap =
                                  new HashMap<URI, Set<PropertyInstance<?>>>(objPropSet.size());

       for(ObjectPropertySet propSet: objPropSet) {
           URI id = propSet.getId();
           if (!objectPropertyMap.containsKey(id)) { // First entry for the object, take its properties
               objectPropertyMap.put(id, propSet.getProperty());
           } else {  // Object already present and now get the property list and add
                     // all the new properties
               Set<PropertyInstance<?>> props = objectPropertyMap.get(id);
               // Adds into the property set stored for the first entry seen for this id.
               props.addAll(propSet.getProperty());
           }
       }

       Set<ObjectPropertySet> propertiesSet = new HashSet<ObjectPropertySet>(objPropSet.size());
       for (URI id: objectPropertyMap.keySet()) {
           Set<PropertyInstance<?>> properties = objectPropertyMap.get(id);
           ObjectPropertySet perObjPropSet = new ObjectPropertySetData(id, properties);
           propertiesSet.add(perObjPropSet);
       }

       return propertiesSet;
    }

    @Override
    @Diagnostics
    public Set<ObjectPropertySet> retrieveProperty(Set<URI> object, Set<String> property)
                             throws InvalidArgumentException {
        // Tuples from URIs of the same type collapse into one, because TypePropertyTuple equality
        // compares type and property.
        Set <TypePropertyTuple> tuples = new HashSet<TypePropertyTuple>(object.size());

        for (URI uri: object) {
            // The object type comes from parsing the URI into a VALRef, so every URI must be in a
            // form VALRefFactory accepts.
            VALRef valRef = VALRefFactory.fromURI(uri);
            tuples.addAll(constructTypePropertyTuple(valRef.getType().toString(), property));
        }

        Map<PropertyProvider, Set<TypePropertyTuple>> providerToTuples =
                                                  propertyRegistry.getPropertyProviders(tuples);

        Set<ObjectPropertySet> objPropSet =
               new HashSet<ObjectPropertySet>(providerToTuples.size());

        // Only property names are taken from each provider's tuples; types are dropped. Each
        // provider receives the whole object set, not only URIs of the types it was matched for.
        for(PropertyProvider provider: providerToTuples.keySet()) {
            Set <String> properties = new HashSet<String>();
            Set<TypePropertyTuple> propTuples = providerToTuples.get(provider);
            for(TypePropertyTuple tuple: propTuples){
                properties.add(tuple.getProperty());
            }
            Set <ObjectPropertySet> propSet = provider.retrieveProperty(object, properties);
            // Null results are logged and skipped so one provider cannot stop the others from
            // contributing.
            if (propSet != null) {
                objPropSet.addAll(propSet);
            } else {
                this.logger.warn("Retrieve property returned null from provier {0}", provider);
            }
        }

        // Normalizing is needed because several providers can each return a partial entry for the
        // same object URI.
        return normalizeObjectPropertySet(objPropSet);
    }
}
