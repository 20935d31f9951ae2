// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registered actions by id (the host registers those of plugin.xml). */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String actionId) {
        return actions.get(actionId);
    }

    public void registerAction(String actionId, AnAction action) {
        actions.put(actionId, action);
    }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new ActionToolbarImpl(place, group, horizontal);
    }
}
