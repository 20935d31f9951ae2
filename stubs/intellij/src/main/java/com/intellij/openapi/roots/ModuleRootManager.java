// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.util.Key;

import java.util.List;

/** The content entries of a module (kept in memory for the session). */
public class ModuleRootManager {
    private static final Key<ModuleRootManager> KEY = Key.create("ModuleRootManager");
    private ContentEntry[] contentEntries;

    private ModuleRootManager(Module module) {
        contentEntries = module instanceof ModuleImpl impl && impl.getContentRoot() != null
                ? new ContentEntry[]{new ContentEntry(impl.getContentRoot(), List.of())}
                : new ContentEntry[0];
    }

    public static synchronized ModuleRootManager getInstance(Module module) {
        ModuleRootManager manager = module.getUserData(KEY);
        if (manager == null) {
            manager = new ModuleRootManager(module);
            module.putUserData(KEY, manager);
        }
        return manager;
    }

    public synchronized ContentEntry[] getContentEntries() {
        return contentEntries.clone();
    }

    public synchronized ModifiableRootModel getModifiableModel() {
        return new ModifiableRootModel(this, contentEntries);
    }

    synchronized void setContentEntries(ContentEntry[] entries) {
        contentEntries = entries.clone();
    }
}
