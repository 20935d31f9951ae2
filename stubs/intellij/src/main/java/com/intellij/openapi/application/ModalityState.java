// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.application;

/** Swing runs invokeLater tasks while modal dialogs are open too, so every state behaves as any(). */
public final class ModalityState {
    private static final ModalityState ANY = new ModalityState();

    private ModalityState() {
    }

    public static ModalityState any() {
        return ANY;
    }
}
