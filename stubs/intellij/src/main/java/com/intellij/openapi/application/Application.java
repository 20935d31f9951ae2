// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

public interface Application extends ComponentManager {
    /** Runs the runnable later on the Swing event thread. */
    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, ModalityState state);

    /** Runs at once, in the caller's thread (the stand-in has no read/write lock). */
    void runWriteAction(Runnable action);

    <T> T runWriteAction(Computable<T> computation);
}
