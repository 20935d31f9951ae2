// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.module;

import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;

/** The modules of a project: as for a plain folder opened in the IDE, one module whose content root is the project folder. */
public class ModuleManager {
    private final Module[] modules;

    public ModuleManager(Project project) {
        modules = new Module[]{new ModuleImpl(project.getName(),
                LocalFileSystem.getInstance().findFileByPath(project.getBasePath()))};
    }

    public static ModuleManager getInstance(Project project) {
        return project.getService(ModuleManager.class);
    }

    public Module[] getModules() {
        return modules.clone();
    }
}
