// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tool windows of a project by id (the host registers those of plugin.xml). */
public class ToolWindowManager {
    private final Map<String, ToolWindow> toolWindows = new ConcurrentHashMap<>();

    public static ToolWindowManager getInstance(Project project) {
        return project.getService(ToolWindowManager.class);
    }

    public void registerToolWindow(ToolWindow toolWindow) {
        toolWindows.put(toolWindow.getId(), toolWindow);
    }

    public ToolWindow getToolWindow(String id) {
        return toolWindows.get(id);
    }
}
