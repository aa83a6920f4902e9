/*
 * Builds an ObjectInfoData for a type from a map of property names to value classes. It returns
 * null for a null type or a null or empty map.
 */
package com.vmware.pbm.resourcecatalog.util;

import com.vmware.pbm.resourcecatalog.ObjectInfoData;
import com.vmware.pbm.resourcecatalog.PropertyMetadata;
import com.vmware.pbm.resourcecatalog.PropertyMetadataData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Utils {
    public static ObjectInfoData getObjectInfo(String type, Map<String, Class<?>> properties) {
        if ((type == null)|| (properties == null) || (properties.size() == 0 )) {
            return null;
        }

        Set<PropertyMetadata> props = new HashSet<PropertyMetadata>();

        // Each entry becomes one PropertyMetadataData, with the value class first and the name
        // second. For example, {"size"→Long.class} yields one metadata entry.
        for(String prop: properties.keySet()) {
            PropertyMetadataData propMeta =
                  new PropertyMetadataData(properties.get(prop), prop);
            props.add(propMeta);
        }

        return new ObjectInfoData(type, props);
    }
}
