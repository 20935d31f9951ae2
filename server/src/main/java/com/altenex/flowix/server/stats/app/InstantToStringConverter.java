/*
 * Jackson converter that writes an Instant as its ISO-8601 text from toString and passes null
 * through.
 */
package com.altenex.flowix.server.stats.app;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.Instant;

public final class InstantToStringConverter extends StdConverter<Instant, String> {
    @Override
    public String convert(Instant value) {
        return value == null ? null : value.toString();
    }
}
