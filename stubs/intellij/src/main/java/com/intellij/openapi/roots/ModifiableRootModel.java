// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.roots;

import java.util.List;

/** A copy of a module's content entries; commit() makes the changes the module's, dispose() drops them. */
public class ModifiableRootModel {
    private final ModuleRootManager manager;
    private final ContentEntry[] entries;

    ModifiableRootModel(ModuleRootManager manager, ContentEntry[] committed) {
        this.manager = manager;
        this.entries = new ContentEntry[committed.length];
        for (int i = 0; i < committed.length; i++) {
            entries[i] = new ContentEntry(committed[i].getFile(), List.of(committed[i].getExcludeFolderFiles()));
        }
    }

    public ContentEntry[] getContentEntries() {
        return entries.clone();
    }

    public void commit() {
        manager.setContentEntries(entries);
    }

    public void dispose() {
    }
}
