/*
 * Checks that StatisticService counts management commands and bus events and then sends them
 * through a MetricsProvider, and that HttpSender.isAccessible tells a host that answers from one
 * that has stopped. The first test uses a RecordingProvider that turns each provider call into one
 * string, then compares the whole ordered list at once. The second test starts a local HTTP server
 * and stops it again.
 */
package com.altenex.flowix.server.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altenex.flowix.server.events.QueryInterceptEvent;
import com.altenex.flowix.server.events.SyncEventBus;
import com.altenex.flowix.server.manage.CommandHandler;
import com.altenex.flowix.server.manage.ManageCommand;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StatisticServiceTest {

    /** Records what the statistics service sends, in order. */
    private static final class RecordingProvider implements MetricsProvider {
        final List<String> sent = new ArrayList<>();

        @Override
        public void beginTransaction(String operation, String name) {
            sent.add("begin " + operation + " " + name);
        }

        @Override
        public void setData(String key, Object value) {
            sent.add(key + "=" + value);
        }

        @Override
        public void newEntry(StatKey key, Map<String, ?> values) {
            // The values go through a TreeMap so that keys print in sorted order, which keeps the
            // expected strings fixed whatever map the service passes.
            sent.add(key + " " + new TreeMap<>(values));
        }

        @Override
        public void commitTransaction() {
            sent.add("commit");
        }
    }

    @Test
    void countsEventsAndSendsThemThroughTheProvider() {
        var eventBus = new SyncEventBus();
        var provider = new RecordingProvider();
        var sessionId = UUID.randomUUID();
        var service = new StatisticService(provider, sessionId, eventBus);
        var commands = new CommandHandler(eventBus);

        // the plugin's data.WorkspaceInfo as JSON
        ManageCommand.SEND_WORKSPACE_INFO.setData("""
                {"id":7,"ide":"IDEA","ideVer":"2025.1","os":"Linux","osVer":"6.1","javaVer":"21",\
                "javaRuntime":"21+35","locale":"en_US","zoneId":"UTC","pluginVer":"1.0"}""");
        commands.handle(ManageCommand.SEND_WORKSPACE_INFO);
        // Two LOG_CMD calls show up below as countSTART=2 in the LOG_START entry.
        commands.handle(ManageCommand.LOG_CMD);
        commands.handle(ManageCommand.LOG_CMD);
        // With lengths 10 and 30 the expected entry is count 2, min 10, max 30 and average (10 +
        // 30) / 2 = 20.0.
        eventBus.publish(new QueryInterceptEvent(10));
        eventBus.publish(new QueryInterceptEvent(30));
        service.sendAndClear();
        // The second call adds nothing to the expected list, so a send right after a clear sends
        // no transaction.
        service.sendAndClear();

        // Per the expected list, workspaceId 7 comes from the JSON id, javaRuntime is sent as
        // frontendJavaRuntime and javaVer is not sent.
        assertEquals(List.of(
                "begin analytics workspaceInfo", "sessionId=" + sessionId, "workspaceId=7",
                "WORKSPACE_INFO {frontendJavaRuntime=21+35, id=7, ide=IDEA, ideVer=2025.1, locale=en_US, os=Linux, osVer=6.1, pluginVer=1.0, zoneId=UTC}",
                "commit",
                "begin analytics techData", "sessionId=" + sessionId, "workspaceId=7",
                "LOG_START {countSTART=2}",
                "QUERY_INTERCEPT {avgLength=20.0, countQUERY=2, maxLength=30, minLength=10}",
                "commit"), provider.sent);
    }

    @Test
    void statsHostIsAccessibleOnlyWhenItAnswers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 answers 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:%d/".formatted(server.getAddress().getPort());
        try {
            assertTrue(new HttpSender(url).isAccessible(3_000));
        } finally {
            // Stopping in finally frees the port even when the assertion fails; the check after it
            // expects false because nothing listens there any more.
            server.stop(0);
        }
        assertFalse(new HttpSender(url).isAccessible(3_000));
    }
}
