// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

/** Gives data by id (for example the project) to the components below it. */
public interface DataProvider {
    Object getData(String dataId);
}
