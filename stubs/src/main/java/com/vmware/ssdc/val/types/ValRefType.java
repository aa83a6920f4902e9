/*
 * Stand-in for the platform's managed-object reference types (com.vmware.ssdc.val.types.ValRefType).
 * toString() is the type segment of a moref:// reference URI.
 */
package com.vmware.ssdc.val.types;

/**
 * The kind of object a reference points at.
 */
public enum ValRefType {
    RESOURCE_POOL("ResourcePool"),
    DATASTORE("Datastore"),
    STORAGE_POD("StoragePod");

    private final String segment;

    ValRefType(String segment) {
        this.segment = segment;
    }

    /**
     * @return the type named by a reference URI's type segment
     * @throws IllegalArgumentException if no type has that segment
     */
    public static ValRefType fromSegment(String segment) {
        for (ValRefType type : values()) {
            if (type.segment.equals(segment)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown reference type: " + segment);
    }

    @Override
    public String toString() {
        return segment;
    }
}
