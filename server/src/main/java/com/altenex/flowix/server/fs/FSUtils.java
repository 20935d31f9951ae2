package com.altenex.flowix.server.fs;

import com.altenex.flowix.server.SocketProxy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class FSUtils {

    private FSUtils() {
    }

    /**
     * The folder holding the server jar (or the classes folder when run from a build).
     */
    public static Path getJarPath() throws URISyntaxException {
        return Paths.get(SocketProxy.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    }

    public static boolean isYamlFile(Path path) {
        var name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".yaml") || name.endsWith(".yml");
    }

    public static boolean isCsvFile(Path path) {
        return path.getFileName().toString().toLowerCase().endsWith(".csv");
    }

    public static boolean isExistingYamlFile(Path path) {
        return Files.isRegularFile(path) && isYamlFile(path);
    }

    public static boolean isExistingCsvFile(Path path) {
        return Files.isRegularFile(path) && isCsvFile(path);
    }

    /**
     * Resolves csv against dir (an absolute csv stays as it is); null when no such file exists.
     */
    public static Path resolve(Path dir, Path csv) {
        var path = dir.resolve(csv);
        return Files.isRegularFile(path) ? path : null;
    }

    /**
     * Registers dir and every folder under it for create, delete and modify events. The folder is
     * created first when missing: the watcher starts before the first load creates the mocks folder.
     */
    public static Map<WatchKey, Path> watchTree(WatchService watchService, Path dir) throws IOException {
        Files.createDirectories(dir);
        List<Path> dirs;
        try (Stream<Path> paths = Files.walk(dir)) {
            dirs = paths.filter(Files::isDirectory).toList();
        }
        Map<WatchKey, Path> keys = new HashMap<>();
        for (Path d : dirs) {
            WatchKey key = d.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            keys.put(key, d);
        }
        return keys;
    }
}
