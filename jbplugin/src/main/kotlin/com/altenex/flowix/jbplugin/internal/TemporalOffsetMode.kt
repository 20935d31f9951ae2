package com.altenex.flowix.jbplugin.internal

/**
 * How timezone offsets are handled for temporal parts.
 */
enum class TemporalOffsetMode {
    /**
     * No timezone offset.
     */
    NONE,

    /**
     * A single offset shared across temporal fields.
     */
    SHARED_OFFSET,
}
