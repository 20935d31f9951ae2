// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.module;

import com.intellij.openapi.util.UserDataHolder;

public interface Module extends UserDataHolder {
    String getName();
}
