// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.application;

/** Holds the running application; null until a host sets one. */
public class ApplicationManager {
    private static volatile Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        ApplicationManager.application = application;
    }
}
