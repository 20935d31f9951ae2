// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

/** A content root of a module and the folders excluded under it. */
public class ContentEntry {
    private final VirtualFile file;
    private final List<VirtualFile> excludeFolders = new ArrayList<>();

    public ContentEntry(VirtualFile file, List<VirtualFile> excludeFolders) {
        this.file = file;
        this.excludeFolders.addAll(excludeFolders);
    }

    public VirtualFile getFile() {
        return file;
    }

    public void addExcludeFolder(VirtualFile file) {
        if (!excludeFolders.contains(file)) {
            excludeFolders.add(file);
        }
    }

    public VirtualFile[] getExcludeFolderFiles() {
        return excludeFolders.toArray(VirtualFile[]::new);
    }
}
