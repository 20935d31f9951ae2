package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.PgMessage;
import com.altenex.flowix.server.postgresql.PgSessionContext;
import com.altenex.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Extended query protocol: Parse, Bind, Describe and Execute are kept in the connection's queue
 * until Sync. On Sync a mocked query is answered from the rule and the kept messages are dropped;
 * otherwise the kept messages and the Sync go to the backend in their order.
 */
public final class ExtendedForwardHandler extends BaseForwardHandler {

    private final ArrayDeque<PgMessage> shelveList;
    private final IRecordingService recordingService;
    private final long socketThreadId;
    private final boolean isSync;

    public ExtendedForwardHandler(ArrayDeque<PgMessage> shelveList, IRecordingService recordingService,
            long socketThreadId, boolean isSync, PgSessionContext sessionContext) {
        super(sessionContext);
        this.shelveList = shelveList;
        this.recordingService = recordingService;
        this.socketThreadId = socketThreadId;
        this.isSync = isSync;
    }

    @Override
    public void handle(OutputStream backend, OutputStream frontend, MockRule mockRule, PgMessage message) throws IOException {
        if (!isSync) {
            shelveList.add(message);
            return;
        }
        if (mockRule != null) {
            boolean hasBegin = shelveList.stream().anyMatch(m -> m.cmd() == 'P'
                    && m.body().trim().toUpperCase(Locale.ROOT).startsWith("BEGIN"));
            shelveList.clear();
            sendFullQueryResult(frontend, mockRule, hasBegin, true);
            return;
        }
        while (!shelveList.isEmpty()) {
            PgMessage kept = shelveList.poll();
            if (kept.cmd() == 'P' && kept.hasBody() && recordingService.isRunning()) {
                recordingService.queryParse(kept.body(), socketThreadId);
            }
            backend.write(kept.bytes());
        }
        backend.write(message.bytes());
        backend.flush();
    }
}
