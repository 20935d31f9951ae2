/*
 * Jackson converter that reads ISO-8601 text into an Instant. Null stays null, and malformed text
 * makes Instant.parse throw.
 */
package com.altenex.flowix.server.stats.app;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.Instant;

public final class StringToInstantConverter extends StdConverter<String, Instant> {
    @Override
    public Instant convert(String instantToConvert) {
        return instantToConvert == null ? null : Instant.parse(instantToConvert);
    }
}
