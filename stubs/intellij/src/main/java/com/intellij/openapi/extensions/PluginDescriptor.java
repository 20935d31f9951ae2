// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.extensions;

/** What plugin.xml says about a plugin. */
public interface PluginDescriptor {
    String getPluginId();

    String getName();

    String getVersion();
}
