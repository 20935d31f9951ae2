// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.content;

public interface ContentManager {
    void addContent(Content content);

    Content[] getContents();
}
