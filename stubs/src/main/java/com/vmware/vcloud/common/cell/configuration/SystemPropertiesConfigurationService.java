/*
 * Stand-in for the cell's configuration store: settings are JVM system properties.
 */
package com.vmware.vcloud.common.cell.configuration;

/**
 * A configuration service over JVM system properties.
 */
public class SystemPropertiesConfigurationService implements ConfigurationService {

    @Override
    public Object getProperty(String key, ConfigurationScope scope) {
        return System.getProperty(key);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return Long.getLong(key, defaultValue);
    }
}
