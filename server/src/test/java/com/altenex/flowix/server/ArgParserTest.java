/*
 * Checks how ArgParser maps short and long key=value options and bare flags onto the config
 * record, and that values it rejects give way to defaults.
 */
package com.altenex.flowix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class ArgParserTest {

    @Test
    void commandLineBecomesAppConfig() {
        // The filter list " a, ,b," is trimmed and its blank items are dropped, which leaves
        // exactly a and b.
        var config = new ArgParser(new String[]{
                "-lp=15432", "-th=db.local", "--mock-path=/m", "--include-tracing-filters= a, ,b,",
                "-ll=FINEST", "--disable-force-exit", "--disable-sentry", "--autonomous"
        }).parse();

        assertEquals(15432, config.LOCAL_PORT());
        // No -tp option is given, so the target port shows its default.
        assertEquals(5432, config.TARGET_PORT());
        assertEquals("db.local", config.TARGET_HOST());
        assertEquals("/m", config.MOCK_PATH());
        assertEquals(List.of("a", "b"), config.INCLUDE_TRACING_FILTERS());
        assertEquals(Level.FINEST, config.LOG_LEVEL());
        assertTrue(config.DISABLE_FORCE_EXIT());
        assertTrue(config.DISABLE_SENTRY());
        assertTrue(config.AUTONOMOUS_MODE());
        // Stays false because none of the options passed turns statistics on.
        assertFalse(config.ENABLE_STATISTICS());
    }

    @Test
    void badValuesFallBackToDefaults() {
        // Each value fails to parse: the manage port is not a number, the level name is unknown,
        // and the host contains an underscore.
        var config = new ArgParser(new String[]{"-mp=abc", "-ll=verbose", "-th=db_host"}).parse();

        assertEquals(7777, config.MANAGE_PORT());
        assertEquals(Level.INFO, config.LOG_LEVEL());
        assertEquals("localhost", config.TARGET_HOST());
    }
}
