/*
 * Handles one simple-protocol message per call and, unlike the extended handler, keeps no queue or
 * other state between calls. When a rule matches, it calls the inherited sendFullQueryResult on
 * the client stream with both flags false and returns. Otherwise it hands the query text to the
 * recording service, but only while that service runs. It then writes the unchanged message bytes
 * to the backend.
 */
package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.PgMessage;
import com.altenex.flowix.server.postgresql.PgSessionContext;
import com.altenex.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple query protocol ('Q'): a mocked query is answered from the rule without reaching the
 * backend; any other query is traced (while recording) and forwarded.
 */
public final class SimpleForwardHandler extends BaseForwardHandler {

    private final IRecordingService recordingService;
    private final long socketThreadId;

    public SimpleForwardHandler(IRecordingService recordingService, long socketThreadId, PgSessionContext sessionContext) {
        super(sessionContext);
        this.recordingService = recordingService;
        this.socketThreadId = socketThreadId;
    }

    @Override
    public void handle(OutputStream backend, OutputStream frontend, MockRule mockRule, PgMessage message) throws IOException {
        if (mockRule != null) {
            sendFullQueryResult(frontend, mockRule, false, false);
            return;
        }
        // The check runs on every query, so starting or stopping recording during a connection
        // takes effect at the next query.
        if (recordingService.isRunning()) {
            recordingService.queryParse(message.body(), socketThreadId);
        }
        // Flushed at once so the query does not sit in a buffer while the client waits for its
        // answer.
        backend.write(message.bytes());
        backend.flush();
    }
}
