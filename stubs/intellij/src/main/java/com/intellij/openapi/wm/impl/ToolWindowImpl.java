// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/** A tool window: a panel showing its one content, or tabs when it has several. */
public class ToolWindowImpl implements ToolWindow, ContentManager {
    private final String id;
    private final JPanel component = new JPanel(new BorderLayout());
    private final List<Content> contents = new ArrayList<>();

    public ToolWindowImpl(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public ContentManager getContentManager() {
        // The tool window returns itself as its content manager in this stub; in IntelliJ,
        // getContentManager returns a separate ContentManager object.
        return this;
    }

    @Override
    public void addContent(Content content) {
        contents.add(content);
        component.removeAll();
        if (contents.size() == 1) {
            component.add(content.getComponent(), BorderLayout.CENTER);
        } else {
            JTabbedPane tabs = new JTabbedPane();
            for (Content c : contents) {
                tabs.addTab(c.getDisplayName() != null ? c.getDisplayName() : "", c.getComponent());
            }
            component.add(tabs, BorderLayout.CENTER);
        }
        component.revalidate();
    }

    @Override
    public Content[] getContents() {
        return contents.toArray(Content[]::new);
    }
}
