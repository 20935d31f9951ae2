// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
    JComponent getComponent();

    String getDisplayName();
}
