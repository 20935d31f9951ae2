// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;
import java.awt.Dimension;

public interface ActionToolbar {
    Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);

    JComponent getComponent();

    /** The component whose data context the toolbar's actions get. */
    void setTargetComponent(JComponent component);

    /** Calls update() of every action now and shows the result. */
    void updateActionsImmediately();

    /** Calls update() of every action later on the Swing event thread. */
    void updateActionsAsync();
}
