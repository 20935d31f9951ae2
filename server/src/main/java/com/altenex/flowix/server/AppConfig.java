/*
 * Holds the proxy's startup settings as one immutable record, built by ArgParser from command-line
 * values and defaults, with a readable multi-line summary.
 */
package com.altenex.flowix.server;

import java.util.List;
import java.util.logging.Level;

public record AppConfig(
        int LOCAL_PORT,
        int TARGET_PORT,
        int MANAGE_PORT,
        String TARGET_HOST,
        String MOCK_PATH,
        String LOG_PATH,
        List<String> INCLUDE_TRACING_FILTERS,
        List<String> EXCLUDE_TRACING_FILTERS,
        Level LOG_LEVEL,
        boolean DISABLE_FORCE_EXIT,
        boolean DISABLE_SENTRY,
        boolean ENABLE_STATISTICS,
        String ENVIRONMENT,
        boolean AUTONOMOUS_MODE
) {
    /**
     * Prints TARGET_HOST and TARGET_PORT as the database address and LOCAL_PORT as the proxy port.
     * DISABLE_FORCE_EXIT and DISABLE_SENTRY are left out. String.join needs both filter lists to
     * be non-null, which ArgParser's getList ensures by returning an empty list when a filter is
     * absent.
     */
    @Override
    public String toString() {
        // @formatter:off
        return String.format("""
        
        DB host: %s
        DB port: %d
        Proxy port: %d
        Management port: %d
        Mocks path: %s
        Traces path: %s
        Logging level: %s
        Autonomous mode: %s
        Tracing filters:\s
        -include: %s\s
        -exclude: %s
        Enable statistic: %s
        Environment: %s
        """, TARGET_HOST, TARGET_PORT, LOCAL_PORT, MANAGE_PORT,
             MOCK_PATH, LOG_PATH, LOG_LEVEL, AUTONOMOUS_MODE, String.join(",", INCLUDE_TRACING_FILTERS),
                String.join(",", EXCLUDE_TRACING_FILTERS), ENABLE_STATISTICS, ENVIRONMENT);
        // @formatter:on
    }
}
