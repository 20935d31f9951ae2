/*
 * Immutable statistics for one query, built with the Lombok builder and serialized by Jackson. The
 * start and end times use the paired converters, so they are written as ISO-8601 strings and read
 * back as Instants.
 */
package com.altenex.flowix.server.stats.app;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;

@Builder
public record Query(
        String query,
        UUID mock,
        @JsonSerialize(converter = InstantToStringConverter.class) @JsonDeserialize(converter = StringToInstantConverter.class) Instant startTime,
        @JsonSerialize(converter = InstantToStringConverter.class) @JsonDeserialize(converter = StringToInstantConverter.class) Instant endTime,
        int columns,
        int rows
) {

    /**
     * These accessors are declared only to put the same converter annotations on the getters
     * Jackson reads.
     */
    @JsonSerialize(converter = InstantToStringConverter.class)
    @JsonDeserialize(converter = StringToInstantConverter.class)
    public Instant startTime() {
        return startTime;
    }

    @JsonSerialize(converter = InstantToStringConverter.class)
    @JsonDeserialize(converter = StringToInstantConverter.class)
    public Instant endTime() {
        return endTime;
    }
}
