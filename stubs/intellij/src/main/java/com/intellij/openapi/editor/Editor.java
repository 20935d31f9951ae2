// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.editor;

import javax.swing.JComponent;

public interface Editor {
    Document getDocument();

    CaretModel getCaretModel();

    ScrollingModel getScrollingModel();

    JComponent getContentComponent();
}
