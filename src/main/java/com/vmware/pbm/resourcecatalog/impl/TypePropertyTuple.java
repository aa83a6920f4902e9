/*
 * Immutable pair of object type and property name, used as a set element and map value when
 * property requests are routed to providers. Equality compares both fields.
 */
package com.vmware.pbm.resourcecatalog.impl;

public class TypePropertyTuple {

    private final String objectType;
    private final String property;

    public TypePropertyTuple(String type, String property) {
        this.objectType = type;
        this.property = property;
    }

    public String getType() {
        return objectType;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        int objectTypeHash = (objectType == null)?0:objectType.hashCode();
        int propertyHash   = (property == null)?0:property.hashCode();
        // Gives 31 plus the sum of both field hashes, treating null as 0. Swapped pairs such as
        // ("a","b") and ("b","a") therefore share a hash, but equals still tells them apart.
        hash = hash * 31 + objectTypeHash + propertyHash;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TypePropertyTuple) {
            TypePropertyTuple tpt = (TypePropertyTuple)obj;
            return tpt.getProperty().equals(this.getProperty()) &&
                    tpt.getType().equals(this.getType());
        } else {
            return false;
        }
    }
}
