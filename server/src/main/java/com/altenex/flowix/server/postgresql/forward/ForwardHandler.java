/*
 * Declares what a handler needs to answer a PostgreSQL client from a mock rule: one entry point,
 * handle, given both the server-side and client-side streams, and one writer per backend protocol
 * message. BaseForwardHandler implements every writer as final and leaves handle to subclasses.
 */
package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;

public interface ForwardHandler {

    void handle(OutputStream backend, OutputStream frontend, MockRule mockRule, PgMessage message) throws IOException;

    /**
     * code is a five-character SQLSTATE; the MockError overload in BaseForwardHandler unwraps to
     * this one.
     */
    void errorResponse(String code, String message, OutputStream frontend) throws IOException;

    void errorResponse(MockError error, OutputStream frontend) throws IOException;

    void rowDescription(OutputStream output, MockRule mockRule) throws IOException;

    void readyForQuery(OutputStream output, String transactionStatus) throws IOException;

    void parseComplete(OutputStream output) throws IOException;

    void bindComplete(OutputStream output) throws IOException;

    void commandComplete(OutputStream output, String status) throws IOException;

    void noData(OutputStream output) throws IOException;

    void dataRow(OutputStream output, MockRule mockRule) throws IOException;
}
