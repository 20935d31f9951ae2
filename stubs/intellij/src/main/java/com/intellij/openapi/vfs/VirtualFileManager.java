// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

import java.nio.file.Path;

public class VirtualFileManager {
    /** File changes, published by the host's folder watcher on the application bus (and so on every project bus). */
    public static final Topic<BulkFileListener> VFS_CHANGES = Topic.create("VFS changes", BulkFileListener.class);
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    /** Only "file://" URLs; null for other URLs and for missing files. */
    public VirtualFile findFileByUrl(String url) {
        return url.startsWith("file://")
                ? LocalFileSystem.getInstance().findFileByPath(url.substring("file://".length())) : null;
    }

    public VirtualFile refreshAndFindFileByNioPath(Path path) {
        return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
    }
}
