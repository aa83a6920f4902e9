/*
 * Stand-in for the cell's configuration scopes (com.vmware.vcloud.common.cell.configuration.ConfigurationScope).
 */
package com.vmware.vcloud.common.cell.configuration;

/**
 * The scope a setting is read at.
 */
public enum ConfigurationScope {
    GLOBAL
}
