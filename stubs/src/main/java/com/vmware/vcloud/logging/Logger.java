/*
 * Stand-in for the cell's logging library (com.vmware.vcloud.logging.Logger), built on
 * java.util.logging. With arguments the text is a java.text.MessageFormat pattern; a lone string
 * is logged as it is. debug maps to FINE and trace to FINER.
 */
package com.vmware.vcloud.logging;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * A named logger whose messages are MessageFormat patterns.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    public Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public void trace(String message, Object... args) {
        log(Level.FINER, message, args);
    }

    public void debug(String message) {
        log(Level.FINE, message);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void info(String message) {
        log(Level.INFO, message);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message) {
        log(Level.WARNING, message);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void error(String message) {
        log(Level.SEVERE, message);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    private void log(Level level, String message) {
        if (delegate.isLoggable(level)) {
            delegate.logp(level, delegate.getName(), null, message);
        }
    }

    private void log(Level level, String pattern, Object[] args) {
        if (delegate.isLoggable(level)) {
            delegate.logp(level, delegate.getName(), null, MessageFormat.format(pattern, args));
        }
    }
}
