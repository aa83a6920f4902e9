/*
 * Stand-in for the platform's vApp configuration kinds (com.vmware.ssdc.library.types.ConfigurationType).
 * getEnum maps the stored number, the constant's ordinal, back to the constant.
 */
package com.vmware.ssdc.library.types;

/**
 * The kind of configuration a vApp holds.
 */
public enum ConfigurationType {
    DEPLOYED_CONFIG, LIBRARY_CONFIG;

    public static ConfigurationType getEnum(int value) {
        return values()[value];
    }
}
