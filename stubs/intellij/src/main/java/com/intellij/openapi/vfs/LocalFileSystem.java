// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Finds existing files on the local disk; the find methods give null for a missing file. */
public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByPath(String path) {
        return refreshAndFindFileByNioFile(Path.of(path));
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return refreshAndFindFileByNioFile(Path.of(path));
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return refreshAndFindFileByNioFile(file.toPath());
    }

    public VirtualFile refreshAndFindFileByNioFile(Path path) {
        return Files.exists(path) ? new VirtualFile(path) : null;
    }
}
