/*
 * Starts a server with one mock rule backed by a two-row CSV and runs that rule's query through
 * the PostgreSQL JDBC driver against the server's local port. It then checks that exactly one S
 * line arrives on the management socket and that its JSON, read as a Query, carries the query
 * text, mock id, column and row counts, and times in order.
 */
package com.altenex.flowix.server.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.altenex.flowix.server.stats.app.Query;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerQueryStatsTest {

    @Test
    void eachQuerySendsOneStatLine(@TempDir Path dir) throws Exception {
        Path mocks = Files.createDirectories(dir.resolve("mocks"));
        Files.writeString(mocks.resolve("users.yaml"), """
                - id: 6f1c2b4e-2222-4a4a-9c9c-000000000001
                  condition: select * from users
                  transactionState: I
                  status: SELECT 2
                  fields:
                    - {name: id, position: 1, oid: 23, length: 4, precision: 0, scale: 0}
                    - {name: note, position: 2, oid: 25, length: -1, precision: 0, scale: 0}
                  csvFile: users.csv
                """);
        // A header plus two rows, each ending in a newline, so the query returns two rows.
        Files.writeString(mocks.resolve("users.csv"), "id,note\n1,a\n2,b\n");

        try (var server = new ManagedServer(mocks, dir.resolve("traces"))) {
            // The first L line shows the rules are loaded before the query is sent.
            assertNotNull(server.await(l -> l.startsWith("L"), 5_000));
            // preferQueryMode=simple makes the driver send plain Query messages instead of the
            // extended Parse/Bind/Execute sequence.
            var url = "jdbc:postgresql://localhost:%d/postgres?preferQueryMode=simple".formatted(server.localPort);
            try (var connection = DriverManager.getConnection(url, "postgres", "postgres");
                 var rs = connection.createStatement().executeQuery("select * from users")) {
                // All rows are read so the query has finished before its stat line is awaited.
                while (rs.next()) {
                    // read all rows
                }
            }

            List<String> seen = new ArrayList<>();
            String line = server.await(l -> l.startsWith("S"), 5_000, seen);
            assertNotNull(line, seen.toString());
            // read as the plugin's data/Query.kt reads it
            Query query = new ObjectMapper().readValue(line.substring(1), Query.class);
            assertEquals("select * from users", query.query());
            assertEquals(UUID.fromString("6f1c2b4e-2222-4a4a-9c9c-000000000001"), query.mock());
            assertEquals(2, query.columns());
            assertEquals(2, query.rows());
            assertFalse(query.endTime().isBefore(query.startTime()));
            // No second S line within one second: the connection sent only the one query.
            assertEquals(null, server.await(l -> l.startsWith("S"), 1_000));
        }
    }
}
