/*
 * Loads a temporary mocks folder through MockRuleService once a ClientReadyEvent is published. It
 * then checks which rules load, query matching, CSV reading and the error notice for a broken YAML
 * file. The assertions follow publish directly, so they rely on SyncEventBus delivering the event
 * before publish returns.
 */
package com.altenex.flowix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altenex.flowix.server.events.ClientReadyEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.SyncEventBus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MockRuleServiceTest {

    /**
     * Two rules: the first reads its rows from users.csv, and the second is disabled and has no
     * fields or CSV.
     */
    private static final String MOCK = """
            - id: 6f1c2b4e-1111-4a4a-9c9c-000000000001
              condition: select * from users
              transactionState: I
              status: SELECT 2
              fields:
                - {name: id, position: 1, oid: 23, length: 4, precision: 0, scale: 0}
                - {name: note, position: 2, oid: 25, length: -1, precision: 0, scale: 0}
              csvFile: users.csv
            - id: 6f1c2b4e-1111-4a4a-9c9c-000000000002
              condition: select 1
              transactionState: I
              status: SELECT 0
              enabled: false
            """;

    @Test
    void loadsMocksFolderAndReportsBrokenYaml(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("users.yaml"), MOCK);
        Files.writeString(dir.resolve("users.csv"), "id,note\n1,hello\n2,\n");
        Files.createDirectory(dir.resolve("sub"));
        // Placed in a subfolder, so the test also shows that subfolders are scanned. Its quoted
        // value is never closed.
        Files.writeString(dir.resolve("sub").resolve("broken.yaml"), "- condition: \"unclosed\n");

        var eventBus = new SyncEventBus();
        List<String> notifications = new ArrayList<>();
        eventBus.subscribe(NotificationEvent.class, e -> notifications.add(e.serializedData()));
        var service = new MockRuleService(dir, eventBus);

        eventBus.publish(new ClientReadyEvent());

        // Both rules count as loaded, the disabled one included, while getMockRules returns only
        // the one enabled rule.
        assertEquals(2, service.getLoadedMockRules().size());
        var rules = service.getMockRules();
        assertEquals(1, rules.size());
        // Upper-case SQL with an extra WHERE clause still finds the lower-case condition "select *
        // from users". So matching ignores case and accepts a query that contains the condition.
        var rule = service.findByQuery("SELECT * FROM users WHERE 1=1").orElseThrow();
        assertEquals(UUID.fromString("6f1c2b4e-1111-4a4a-9c9c-000000000001"), rule.getId());
        assertEquals(List.of("1", "hello"), rule.getRows().get(0).values());
        // The empty note cell in the second CSV row comes back as null, not as an empty string.
        assertEquals(null, rule.getRows().get(1).getValue(1));
        // Only the broken file produces a notice. Its serialized text begins with the type letter
        // E, followed by the message, and names the file.
        assertEquals(1, notifications.size());
        assertTrue(notifications.get(0).startsWith("EYaml file is incorrect"), notifications.get(0));
        assertTrue(notifications.get(0).contains("broken.yaml"));
    }
}
