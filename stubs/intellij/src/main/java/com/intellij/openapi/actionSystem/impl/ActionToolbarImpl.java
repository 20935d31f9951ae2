// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.util.ArrayList;
import java.util.List;

/**
 * A row (or column) of buttons for the group's actions. As in the IDE, the actions are updated on request and
 * every half second while the toolbar is showing.
 */
public class ActionToolbarImpl extends JPanel implements ActionToolbar {
    private final String place;
    private final ActionGroup group;
    private final boolean horizontal;
    private final Timer timer = new Timer(500, e -> updateActionsImmediately());
    private JComponent targetComponent;
    private List<AnAction> shown = List.of();

    public ActionToolbarImpl(String place, ActionGroup group, boolean horizontal) {
        this.place = place;
        this.group = group;
        this.horizontal = horizontal;
        setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        updateActionsImmediately();
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void setTargetComponent(JComponent component) {
        targetComponent = component;
    }

    private DataContext dataContext() {
        return DataManager.getInstance().getDataContext(targetComponent != null ? targetComponent : this);
    }

    @Override
    public void updateActionsImmediately() {
        AnActionEvent groupEvent = new AnActionEvent(null, dataContext(), place, group.getTemplatePresentation().clone(),
                ActionManager.getInstance(), 0);
        List<AnAction> actions = new ArrayList<>(List.of(group.getChildren(groupEvent)));
        if (!actions.equals(shown)) {
            removeAll();
            for (AnAction action : actions) {
                add(action instanceof Separator
                        ? new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL)
                        : new ActionButton(action, action.getTemplatePresentation().clone(), place, DEFAULT_MINIMUM_BUTTON_SIZE));
            }
            shown = actions;
            revalidate();
            repaint();
        }
        for (var component : getComponents()) {
            if (component instanceof ActionButton button) {
                button.update(dataContext());
            }
        }
    }

    @Override
    public void updateActionsAsync() {
        // Every update() here runs on the Swing event thread and getActionUpdateThread is never
        // read; in the IDE, actions that return BGT are updated on a background thread.
        SwingUtilities.invokeLater(this::updateActionsImmediately);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }
}
