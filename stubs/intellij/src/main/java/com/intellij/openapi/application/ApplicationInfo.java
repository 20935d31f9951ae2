// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.application;

/** The fixed name and version of the stand-in host. */
public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return INSTANCE;
    }

    public String getVersionName() {
        return "IntelliJ IDEA stand-in";
    }

    public String getFullVersion() {
        return "2024.3";
    }
}
