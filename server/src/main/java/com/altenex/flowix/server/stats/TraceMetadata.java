package com.altenex.flowix.server.stats;

import java.util.UUID;

/**
 * Immutable session id with the user's country, time zone and language.
 */
public record TraceMetadata(UUID sessionId, String country, String timezone, String language) {}
