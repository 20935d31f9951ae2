// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** A logger over java.util.logging (debug is FINE, warn is WARNING, error is SEVERE). */
public class Logger {
    private final java.util.logging.Logger delegate;

    private Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger(java.util.logging.Logger.getLogger(cl.getName()));
    }

    public void debug(String message) {
        delegate.fine(message);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void warn(String message) {
        delegate.warning(message);
    }

    public void error(String message) {
        delegate.severe(message);
    }

    public void error(String message, Throwable t) {
        delegate.log(Level.SEVERE, message, t);
    }
}
