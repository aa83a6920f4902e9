/*
 * Stand-in for the platform's entity status enum (com.vmware.ssdc.library.types.ManagedEntityStatus).
 * toString() is the constant's name.
 */
package com.vmware.ssdc.library.types;

/**
 * Health of a managed entity.
 */
public enum ManagedEntityStatus {
    RED, YELLOW, GREEN
}
