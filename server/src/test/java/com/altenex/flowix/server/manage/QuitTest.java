/*
 * Sends Q over the management socket and checks that the server answers Q1, that its thread ends
 * within five seconds, and that its local port stops accepting connections.
 */
package com.altenex.flowix.server.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuitTest {

    @Test
    void quitCommandStopsTheServer(@TempDir Path dir) throws Exception {
        try (var server = new ManagedServer(dir.resolve("mocks"), dir.resolve("traces"))) {
            // Waiting for the first list makes sure the server is fully up before it is told to
            // quit.
            assertNotNull(server.await(l -> l.startsWith("L"), 5_000));

            server.send('Q', "");

            assertEquals("Q1", server.await(l -> l.startsWith("Q"), 5_000));
            server.thread.join(5_000);
            assertFalse(server.thread.isAlive());
            // The refused connection throws IOException; close then skips sending Q because the
            // thread is no longer running.
            assertThrows(IOException.class, () -> new Socket("localhost", server.localPort).close());
        }
    }
}
