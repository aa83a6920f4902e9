/*
 * Stand-in for the cell's configuration service (com.vmware.vcloud.common.cell.configuration.ConfigurationService).
 */
package com.vmware.vcloud.common.cell.configuration;

/**
 * Reads the cell's settings.
 */
public interface ConfigurationService {

    /**
     * @return the setting, or null when it is absent
     */
    Object getProperty(String key, ConfigurationScope scope);

    /**
     * @return the setting as a long, or the default when it is absent
     */
    long getLong(String key, long defaultValue);
}
