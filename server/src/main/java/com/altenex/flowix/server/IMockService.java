package com.altenex.flowix.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles one client connection in both directions: client messages are forwarded to the server or
 * answered from mocks, and server messages are passed back to the client.
 */
public interface IMockService {

    void parseAndMockForwardData(InputStream clientInput, OutputStream serverOutput, OutputStream clientOutput, long socketThreadId) throws IOException;

    void parseAndMockBackwardData(InputStream serverInput, OutputStream clientOutput, long socketThreadId) throws IOException;
}
