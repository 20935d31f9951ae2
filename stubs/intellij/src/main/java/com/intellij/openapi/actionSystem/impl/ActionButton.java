// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Toggleable;

import javax.swing.JToggleButton;
import java.awt.Dimension;

/**
 * A button for one action, showing its presentation (icon and text, description as tooltip; pressed while a toggle
 * action is on). A click updates the action and, when it stays enabled, performs it.
 */
public class ActionButton extends JToggleButton {
    private final AnAction action;
    private final Presentation presentation;
    private final String place;

    public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
        this.action = action;
        this.presentation = presentation;
        this.place = place;
        setMinimumSize(minimumSize);
        setFocusable(false);
        showPresentation();
        presentation.addPropertyChangeListener(e -> showPresentation());
        addActionListener(e -> {
            AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(this), place,
                    presentation, ActionManager.getInstance(), e.getModifiers());
            action.update(event);
            if (presentation.isEnabled() && presentation.isVisible()) {
                action.actionPerformed(event);
            }
            showPresentation();
        });
    }

    /** Lets the action set this button's presentation for the given data. */
    void update(DataContext dataContext) {
        action.update(new AnActionEvent(null, dataContext, place, presentation, ActionManager.getInstance(), 0));
    }

    private void showPresentation() {
        setIcon(presentation.getIcon());
        setText(presentation.getText());
        String description = presentation.getDescription();
        setToolTipText(description != null ? description : presentation.getText());
        setSelected(Toggleable.isSelected(presentation));
        setEnabled(presentation.isEnabled());
        setVisible(presentation.isVisible());
    }
}
