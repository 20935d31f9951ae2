// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.standin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;

import javax.swing.SwingUtilities;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Watches a folder and everything below it, as the IDE's file watcher does, and publishes the changes as one batch
 * of {@link VFileEvent}s on {@link VirtualFileManager#VFS_CHANGES} (on the Swing event thread) once the disk has
 * been quiet for 200 ms. A delete and a create of the same name in different folders in one batch are a move.
 * Before the listeners run, the cached documents without unsaved changes of the changed files are reloaded.
 */
final class FolderWatcher implements AutoCloseable {
    private final WatchService watchService;
    private final Map<WatchKey, Path> folders = new HashMap<>();
    private final Thread thread;

    FolderWatcher(Path root) throws IOException {
        watchService = FileSystems.getDefault().newWatchService();
        registerTree(root);
        thread = new Thread(this::run, "folder watcher " + root);
        thread.setDaemon(true);
        thread.start();
    }

    private void registerTree(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isDirectory)::iterator) {
                folders.put(path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), path);
            }
        }
    }

    private void run() {
        try {
            while (true) {
                Map<Path, WatchEvent.Kind<?>> changes = new LinkedHashMap<>();
                WatchKey key = watchService.take();
                while (key != null) {
                    collect(key, changes);
                    key = watchService.poll(200, TimeUnit.MILLISECONDS);
                }
                List<VFileEvent> events = toEvents(changes);
                if (!events.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        reloadUnmodifiedDocuments(events);
                        // Only after() is called here; IntelliJ first calls each
                        // BulkFileListener's before() with the same events.
                        ApplicationManager.getApplication().getMessageBus()
                                .syncPublisher(VirtualFileManager.VFS_CHANGES).after(events);
                    });
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // closed
        }
    }

    private void collect(WatchKey key, Map<Path, WatchEvent.Kind<?>> changes) {
        Path folder = folders.get(key);
        for (WatchEvent<?> event : key.pollEvents()) {
            // This stub drops the changes lost in an OVERFLOW; IntelliJ's file watcher refreshes
            // the watched roots instead.
            if (folder == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                continue;
            }
            Path path = folder.resolve((Path) event.context());
            WatchEvent.Kind<?> previous = changes.get(path);
            if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                if (previous == null && !Files.isDirectory(path)) {
                    changes.put(path, event.kind());
                }
                continue;
            }
            changes.remove(path);
            changes.put(path, event.kind());
            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(path)) {
                try {
                    registerTree(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        if (!key.reset()) {
            folders.remove(key);
        }
    }

    private static List<VFileEvent> toEvents(Map<Path, WatchEvent.Kind<?>> changes) {
        List<VFileEvent> events = new ArrayList<>();
        Map<String, Path> deletedByName = new LinkedHashMap<>();
        changes.forEach((path, kind) -> {
            if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                deletedByName.put(path.getFileName().toString(), path);
            }
        });
        changes.forEach((path, kind) -> {
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                Path moved = deletedByName.remove(path.getFileName().toString());
                // In this stub, a delete and a create of the same file name become a
                // VFileMoveEvent. IntelliJ's refresh reports a move made outside the IDE as a
                // delete plus a create.
                events.add(moved != null
                        ? new VFileMoveEvent(slashes(moved), slashes(path)) : new VFileCreateEvent(slashes(path)));
            } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                events.add(new VFileContentChangeEvent(slashes(path)));
            }
        });
        deletedByName.values().forEach(path -> events.add(new VFileDeleteEvent(slashes(path))));
        return events;
    }

    /** As the IDE does, a cached document without unsaved changes follows its file's new text on disk. */
    private static void reloadUnmodifiedDocuments(List<VFileEvent> events) {
        FileDocumentManager documents = FileDocumentManager.getInstance();
        events.stream().map(VFileEvent::getFile).filter(Objects::nonNull).map(documents::getCachedDocument)
                .filter(d -> d instanceof DocumentImpl impl && !impl.isModified()).forEach(documents::reloadFromDisk);
    }

    private static String slashes(Path path) {
        return path.toString().replace('\\', '/');
    }

    @Override
    public void close() throws IOException {
        watchService.close();
        thread.interrupt();
    }
}
