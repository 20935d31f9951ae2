// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** A change of one file on disk. */
public abstract class VFileEvent {
    private final String path;

    protected VFileEvent(String path) {
        this.path = path;
    }

    /** The file's path with '/' separators (its new path for a move). */
    public String getPath() {
        return path;
    }

    /** The file, or null when it no longer exists. */
    public VirtualFile getFile() {
        return LocalFileSystem.getInstance().findFileByPath(path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + "]";
    }
}
