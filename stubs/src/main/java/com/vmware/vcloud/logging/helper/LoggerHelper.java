/*
 * Stand-in for the cell's logging library factory (com.vmware.vcloud.logging.helper.LoggerHelper):
 * hands out java.util.logging based loggers by name.
 */
package com.vmware.vcloud.logging.helper;

import com.vmware.vcloud.logging.Logger;

/**
 * Creates loggers by name.
 */
public final class LoggerHelper {

    private LoggerHelper() {
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
