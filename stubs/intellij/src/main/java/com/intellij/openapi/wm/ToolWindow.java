// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

public interface ToolWindow {
    String getId();

    JComponent getComponent();

    ContentManager getContentManager();
}
