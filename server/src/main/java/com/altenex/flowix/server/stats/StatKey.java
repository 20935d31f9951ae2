/*
 * Entry kinds; SentryMetricsProvider uses each constant's name as a span name.
 */
package com.altenex.flowix.server.stats;

public enum StatKey {
    WORKSPACE_INFO,
    LOG_START,
    LOG_STOP,
    MOCK_INTERCEPT,
    TRACE_RECORD,
    QUERY_INTERCEPT,
    MOCK_DATATYPE,
    MOCK_LOAD,
    DATA_GEN
}
