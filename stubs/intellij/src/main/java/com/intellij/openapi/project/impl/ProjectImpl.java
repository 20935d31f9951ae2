// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.ComponentManagerImpl;

import java.nio.file.Path;

/** A project opened from a folder; its message bus is a child of the application's. */
public class ProjectImpl extends ComponentManagerImpl implements Project {
    private final Path basePath;

    public ProjectImpl(Path basePath) {
        super((ComponentManagerImpl) ApplicationManager.getApplication());
        this.basePath = basePath.toAbsolutePath().normalize();
    }

    @Override
    public String getName() {
        return basePath.getFileName().toString();
    }

    @Override
    public String getBasePath() {
        return basePath.toString().replace('\\', '/');
    }

    @Override
    public String toString() {
        return "Project '" + getBasePath() + "'";
    }
}
