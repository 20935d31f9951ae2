// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.vfs.newvfs.events;

/** A file moved to another folder: getPath() is the new path, getOldPath() the previous one. */
public class VFileMoveEvent extends VFileEvent {
    private final String oldPath;

    public VFileMoveEvent(String oldPath, String newPath) {
        super(newPath);
        this.oldPath = oldPath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return getPath();
    }
}
