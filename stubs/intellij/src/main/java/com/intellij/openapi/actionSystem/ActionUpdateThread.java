// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

/** Where update() runs in the IDE; the stand-in runs it on the Swing event thread either way. */
public enum ActionUpdateThread {
    BGT, EDT
}
