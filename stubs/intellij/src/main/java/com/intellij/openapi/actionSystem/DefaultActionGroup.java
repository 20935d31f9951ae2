// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(AnAction... actions) {
        children.addAll(List.of(actions));
    }

    public void add(AnAction action) {
        children.add(action);
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return children.toArray(AnAction[]::new);
    }
}
