/*
 * Builds a PgMockService with no rules on a synchronous bus. It feeds the service a simple Query
 * message in one direction and a CommandComplete plus ReadyForQuery answer in the other. Both go
 * through streams that return at most two bytes per read, and the bytes must come out unchanged.
 * assertTimeoutPreemptively makes a parser that blocks waiting for header bytes fail after five
 * seconds instead of hanging.
 */
package com.altenex.flowix.server.postgresql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.altenex.flowix.server.MockRuleService;
import com.altenex.flowix.server.events.SyncEventBus;
import com.altenex.flowix.server.stats.app.AppStatService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgMockServiceTest {

    /** Messages whose headers arrive over several socket reads pass through unchanged. */
    @Test
    void headersSplitOverSeveralReadsAreForwardedWhole(@TempDir Path dir) {
        var eventBus = new SyncEventBus();
        var mockRuleService = new MockRuleService(dir, eventBus);
        var service = new PgMockService(mockRuleService, new PgRecordingService(mockRuleService, dir, eventBus),
                eventBus, false, Executors.newSingleThreadExecutor(), new AppStatService(eventBus));
        // The query text ends in a zero byte, as a PostgreSQL Query message body does.
        byte[] query = message('Q', "select 1\0");
        var answerBytes = new ByteArrayOutputStream();
        answerBytes.writeBytes(message('C', "SELECT 1\0"));
        answerBytes.writeBytes(message('Z', "I"));
        byte[] answer = answerBytes.toByteArray();

        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            var toServer = new ByteArrayOutputStream();
            // The bytes must reach the server stream unchanged; the second output stream gets
            // nothing in this case.
            service.parseAndMockForwardData(inTwoByteReads(query), toServer, new ByteArrayOutputStream(), 1);
            assertArrayEquals(query, toServer.toByteArray());

            var toClient = new ByteArrayOutputStream();
            service.parseAndMockBackwardData(inTwoByteReads(answer), toClient, 1);
            assertArrayEquals(answer, toClient.toByteArray());
        });
    }

    /**
     * The layout is a type byte, then a four-byte length that counts itself and the body but not
     * the type byte, then the body. For example, "I" is one byte, so its length is 5 and the
     * message has 6 bytes.
     */
    private static byte[] message(char type, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(5 + bytes.length).put((byte) type).putInt(4 + bytes.length).put(bytes).array();
    }

    /**
     * Only the three-argument read is capped at two bytes, so the five-byte header of each message
     * takes three reads and the parser has to join them.
     */
    private static InputStream inTwoByteReads(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        };
    }
}
