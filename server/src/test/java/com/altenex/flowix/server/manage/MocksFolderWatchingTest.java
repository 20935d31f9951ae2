/*
 * Runs a real server on a mocks folder and changes files and folders in it. After each change it
 * waits for the matching line on the management socket: an L list of rule ids, an E rule error, or
 * an N notification. Every line read goes into seen, which is shown in failure messages and
 * finally checked for the letters that start each line. The second test drives DirWatcherTask
 * directly on a synchronous bus and calls run by hand.
 */
package com.altenex.flowix.server.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altenex.flowix.server.events.PathChangedEvent;
import com.altenex.flowix.server.events.SyncEventBus;
import com.altenex.flowix.server.tasks.DirWatcherTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MocksFolderWatchingTest {

    private static final String ID = "6f1c2b4e-3333-4a4a-9c9c-000000000001";

    @Test
    void fileChangesReloadTheRulesAndReachTheClient(@TempDir Path dir) throws Exception {
        Path mocks = Files.createDirectories(dir.resolve("mocks"));
        try (var server = new ManagedServer(mocks, dir.resolve("traces"))) {
            List<String> seen = new ArrayList<>();
            // With an empty folder the first list is an empty JSON object.
            assertNotNull(server.await(l -> l.equals("L{}"), 5_000, seen));

            // This rule has no fields, which is accepted here; the invalid.yaml rule below, which
            // has a condition that selects, is rejected for empty fields.
            String added = """
                    - id: %s
                      condition: update users
                      transactionState: I
                      status: UPDATE 1
                    """.formatted(ID);
            String listed = "L{\"%s\":true}".formatted(ID);
            Files.writeString(mocks.resolve("added.yaml"), added);
            assertNotNull(server.await(l -> l.equals(listed), 15_000, seen), seen.toString());

            // a file edited to hold no rules keeps none of its old ones
            Files.writeString(mocks.resolve("added.yaml"), "[]\n");
            assertNotNull(server.await(l -> l.equals("L{}"), 15_000, seen), seen.toString());
            Files.writeString(mocks.resolve("added.yaml"), added);
            assertNotNull(server.await(l -> l.equals(listed), 15_000, seen), seen.toString());

            Files.delete(mocks.resolve("added.yaml"));
            assertNotNull(server.await(l -> l.equals("L{}"), 15_000, seen), seen.toString());

            // a folder moved in, renamed, then removed leaves none of its rules behind
            Files.writeString(Files.createDirectories(dir.resolve("folder")).resolve("a.yaml"), added);
            // The folder is filled outside and then moved in, so the watcher sees a directory
            // appear that already holds a YAML file.
            Files.move(dir.resolve("folder"), mocks.resolve("folder"));
            assertNotNull(server.await(l -> l.equals(listed), 15_000, seen), seen.toString());
            Path renamed = Files.move(mocks.resolve("folder"), mocks.resolve("renamed"));
            // assertEquals on the first L line after the rename means no list without the rule
            // appears in between.
            assertEquals(listed, server.await(l -> l.startsWith("L"), 15_000, seen), seen.toString());
            Files.delete(renamed.resolve("a.yaml"));
            Files.delete(renamed);
            assertNotNull(server.await(l -> l.equals("L{}"), 15_000, seen), seen.toString());

            Files.writeString(mocks.resolve("invalid.yaml"), "- id: %s\n  condition: select 1\n  transactionState: I\n  status: SELECT 1\n".formatted(ID));
            // The error line is a JSON array that starts with the rule id and then the message.
            assertNotNull(server.await(l -> l.startsWith("E[\"%s\",\"Fields are empty".formatted(ID)), 15_000, seen), seen.toString());

            // The quoted string is never closed, so the YAML cannot be parsed; this is reported as
            // an N line whose text starts with E and names the file.
            Files.writeString(mocks.resolve("broken.yaml"), "- condition: \"unclosed\n");
            assertNotNull(server.await(l -> l.startsWith("NEYaml file is incorrect") && l.contains("broken.yaml"), 15_000, seen), seen.toString());
            // every message stayed on its own line, up to the list sent after the broken file
            assertNotNull(server.await(l -> l.startsWith("L"), 5_000, seen), seen.toString());
            // A message with an embedded line break would split into a line starting with some
            // other character and fail this check.
            assertTrue(seen.stream().allMatch(l -> "LENSQ".indexOf(l.charAt(0)) >= 0), seen.toString());
        }
    }

    /** More changes than a watch key holds overflow it: the folder is reloaded and changes after that are seen. */
    @Test
    void anOverflowReloadsTheFolderAndWatchingGoesOn(@TempDir Path dir) throws Exception {
        var eventBus = new SyncEventBus();
        List<PathChangedEvent> changes = new ArrayList<>();
        eventBus.subscribe(PathChangedEvent.class, changes::add);
        // The watcher is created before the files, so their creation is among the events it sees.
        var watcher = new DirWatcherTask(dir, eventBus);
        // Six hundred creations, followed by a one-second wait, let the events build up before the
        // single poll by run.
        for (int i = 0; i < 600; i++) Files.createFile(dir.resolve(i + ".txt"));
        Thread.sleep(1_000);
        watcher.run();
        // After the overflow, the last event asks for the whole root folder to be reloaded.
        assertEquals(List.of(dir), changes.getLast().dirs());

        // A change made after the overflow is still reported, so watching goes on after the
        // reload.
        Files.writeString(dir.resolve("later.yaml"), "[]");
        Thread.sleep(1_000);
        watcher.run();
        assertTrue(changes.getLast().yamls().contains(dir.resolve("later.yaml")));
        watcher.close();
    }
}
