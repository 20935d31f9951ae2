// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

/** A validation message, optionally tied to the component it is about; a warning when asWarning() was called. */
public final class ValidationInfo {
    public final String message;
    public final JComponent component;
    public boolean warning;

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }

    public ValidationInfo(String message) {
        this(message, null);
    }

    public ValidationInfo asWarning() {
        warning = true;
        return this;
    }

    @Override
    public String toString() {
        return (warning ? "warning: " : "error: ") + message;
    }
}
