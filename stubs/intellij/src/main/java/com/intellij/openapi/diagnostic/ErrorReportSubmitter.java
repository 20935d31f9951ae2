// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.diagnostic;

import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.util.Consumer;

import java.awt.Component;

/** Sends error reports of a plugin; the host offers it for uncaught exceptions. */
public abstract class ErrorReportSubmitter {
    private PluginDescriptor pluginDescriptor;

    public abstract String getReportActionText();

    /** @return false when nothing was sent */
    public boolean submit(IdeaLoggingEvent[] events, String additionalInfo, Component parentComponent,
                          Consumer<? super SubmittedReportInfo> consumer) {
        return false;
    }

    public PluginDescriptor getPluginDescriptor() {
        return pluginDescriptor;
    }

    public void setPluginDescriptor(PluginDescriptor pluginDescriptor) {
        this.pluginDescriptor = pluginDescriptor;
    }
}
