package com.altenex.flowix.server.stats;

import java.util.UUID;

/**
 * Immutable pairing of a session id with an operating system string.
 */
public record TraceMetadata(UUID sessionId, String os) {}
