/*
 * Contract for consuming one whole backend message, keyed by socket thread id.
 */
package com.altenex.flowix.server.postgresql.backward;

public interface RecordHandler {

    void handle(byte[] dataBytes, long socketThreadId);

}
