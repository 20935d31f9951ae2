/*
 * Watches a directory tree through a WatchService and turns filesystem events into at most one
 * PathChangedEvent per run. The constructor registers the tree and keeps the key-to-directory map.
 * Each run drains pending keys without blocking and sorts event paths into changed directories,
 * YAML files and CSV files. It also registers newly created directories and publishes the three
 * lists if any of them is non-empty. close releases the watch service.
 */
package com.altenex.flowix.server.tasks;

import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.PathChangedEvent;
import com.altenex.flowix.server.fs.FSUtils;

import io.sentry.Sentry;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DirWatcherTask implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(DirWatcherTask.class.getName());

    private final WatchService watchService = FileSystems.getDefault().newWatchService();
    /**
     * Maps each registered key to the directory it watches, because event contexts are relative to
     * that directory; the map grows as new directories are created.
     */
    private final Map<WatchKey, Path> watchingPathMap;
    private final Path dir;
    private final EventBus eventBus;

    public DirWatcherTask(Path dir, EventBus eventBus) throws IOException {
        this.dir = dir;
        this.eventBus = eventBus;
        this.watchingPathMap = FSUtils.watchTree(watchService, dir);
        LOGGER.info("Listening for changes in dir: " + dir.toAbsolutePath());
    }

    @Override
    public void run() {

        try {

            final List<Path> dirs = new ArrayList<>();
            final List<Path> yamls = new ArrayList<>();
            final List<Path> csvs = new ArrayList<>();

            // The bound is the key count at the start of the run, so one run polls at most that
            // many times even if keys are added during the loop.
            final int registeredKeys = watchingPathMap.size();
            for (int i = 0; i < registeredKeys; i++) {
                try {
                    // poll returns at once and gives null when nothing is pending.
                    WatchKey key = watchService.poll();
                    if (key != null) {
                        Path directory = watchingPathMap.get(key);
                        LOGGER.finest("Polling from: " + directory + ", key: " + key);
                        if (directory == null) {
                            LOGGER.warning("Received event for unknown watch key: " + key);
                            // Reset re-arms the key so it can report again.
                            key.reset();
                        } else {
                            List<WatchEvent<?>> events = key.pollEvents();
                            for (WatchEvent<?> event : events) {
                                // An overflow carries no file: events were lost, so the whole dir
                                // is reloaded.
                                if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                                    dirs.add(directory);
                                    continue;
                                }
                                // The context is a name relative to the watched directory, so
                                // "a.yaml" under /rules becomes /rules/a.yaml.
                                Path file = directory.resolve(Paths.get(event.context().toString()));
                                LOGGER.finest("path event: " + event.kind() + ", file: " + file.getFileName());

                                // Files under a directory already queued in this run are skipped,
                                // because that directory is reloaded whole; only directories
                                // collected before this event are checked.
                                final boolean isNotSubDirectory = dirs.stream().noneMatch(file::startsWith);

                                // ENTRY_MODIFY on a dir only means its contents changed. A deleted
                                // path is no longer a directory, so a deleted path that is not a
                                // YAML or CSV file is taken as a dir: the rules under it are dropped.
                                final boolean deleted = event.kind() == StandardWatchEventKinds.ENTRY_DELETE;
                                if ((Files.isDirectory(file) || deleted && !FSUtils.isYamlFile(file) && !FSUtils.isCsvFile(file))
                                        && event.kind() != StandardWatchEventKinds.ENTRY_MODIFY) {
                                    dirs.add(file);
                                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                        LOGGER.info("watching new dir: " + file.getFileName());
                                        // Registers the new tree so that later changes inside it
                                        // raise events too.
                                        watchingPathMap.putAll(FSUtils.watchTree(watchService, file));
                                    }
                                } else if (FSUtils.isYamlFile(file) && isNotSubDirectory) {
                                    yamls.add(file);
                                } else if (FSUtils.isCsvFile(file) && isNotSubDirectory) {
                                    csvs.add(file);
                                }
                            }
                            // Without reset the key delivers no further events.
                            key.reset();
                        }
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    // The rethrown exception is caught by the outer handler, which ends this run.
                    throw new RuntimeException(e);
                }
            }

            // Nothing is published when no relevant change was seen.
            if (!(dirs.isEmpty() && yamls.isEmpty() && csvs.isEmpty())) {
                try {
                    LOGGER.info(String.format("dir %s was modified, files: %s",
                            dir,
                            Stream.of(dirs, yamls, csvs).flatMap(list -> list.stream().map(Path::toString)).collect(Collectors.joining(","))
                    ));
                    eventBus.publish(new PathChangedEvent(dirs, yamls, csvs));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            // No exception leaves run: failures are logged and sent to Sentry, and the lists are
            // local, so a later run starts empty.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            Sentry.captureException(e);
        }
    }
    public void close() throws IOException {
        watchService.close();
    }
}
