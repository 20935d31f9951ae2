// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

/** A file or folder on the local disk, read live (the stand-in keeps no file cache). */
public class VirtualFile {
    private final Path path;

    public VirtualFile(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }

    /** The absolute path with '/' separators. */
    public String getPath() {
        return path.toString().replace('\\', '/');
    }

    public String getName() {
        Path name = path.getFileName();
        return name == null ? getPath() : name.toString();
    }

    public String getUrl() {
        return "file://" + getPath();
    }

    public VirtualFile getParent() {
        Path parent = path.getParent();
        return parent == null ? null : new VirtualFile(parent);
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }

    public boolean isValid() {
        return Files.exists(path);
    }

    public Path toNioPath() {
        return path;
    }

    /** Nothing is cached, so there is nothing to reload; file events come from the host's folder watcher. */
    public void refresh(boolean asynchronous, boolean recursive) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile other && other.path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
