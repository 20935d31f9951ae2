// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.editor;

public interface CaretModel {
    void moveToOffset(int offset);

    int getOffset();
}
