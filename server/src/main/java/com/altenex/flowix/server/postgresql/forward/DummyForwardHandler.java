package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the raw client message to the backend unchanged (startup, terminate, cancel and any
 * message the proxy does not look into).
 */
public final class DummyForwardHandler extends BaseForwardHandler {

    @Override
    public void handle(OutputStream backend, OutputStream frontend, MockRule mockRule, PgMessage message) throws IOException {
        backend.write(message.bytes());
        backend.flush();
    }
}
