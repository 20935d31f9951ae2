package com.altenex.flowix.jbplugin.internal

import com.altenex.flowix.jbplugin.data.Field
import java.time.ZoneOffset
import kotlin.math.abs

/**
 * Only these five PGTypes are supported, and any other type throws. The TZ variants reuse TIME and
 * DATE_TIME with SHARED_OFFSET.
 */
internal fun PGType.toTemporalTypeSpec(field: Field): TemporalTypeSpec = when (this) {
    PGType.DATE -> TemporalTypeSpec(
        kind = TemporalKind.DATE,
        format = defaultFormat(),
        defaultMin = defaultMin(field),
        defaultMax = defaultMax(field),
    )
    PGType.TIME -> TemporalTypeSpec(
        kind = TemporalKind.TIME,
        format = defaultFormat(),
        defaultMin = defaultMin(field),
        defaultMax = defaultMax(field),
    )
    PGType.TIMESTAMP -> TemporalTypeSpec(
        kind = TemporalKind.DATE_TIME,
        format = defaultFormat(),
        defaultMin = defaultMin(field),
        defaultMax = defaultMax(field),
    )
    PGType.TIMETZ -> TemporalTypeSpec(
        kind = TemporalKind.TIME,
        format = defaultFormat(),
        defaultMin = defaultMin(field),
        defaultMax = defaultMax(field),
        offsetMode = TemporalOffsetMode.SHARED_OFFSET,
    )
    PGType.TIMESTAMPTZ -> TemporalTypeSpec(
        kind = TemporalKind.DATE_TIME,
        format = defaultFormat(),
        defaultMin = defaultMin(field),
        defaultMax = defaultMax(field),
        offsetMode = TemporalOffsetMode.SHARED_OFFSET,
    )
    else -> error("Wrong temporal type")
}

/**
 * Null means UTC. The integer division drops any seconds in the offset.
 */
internal fun formatOffset(offset: ZoneOffset?): String {
    val actualOffset = offset ?: ZoneOffset.UTC
    return formatOffset(actualOffset.totalSeconds / 60)
}

/**
 * Example: -330 gives "-05:30", 345 gives "+05:45", and 0 gives "+00:00".
 */
internal fun formatOffset(totalMinutes: Int): String {
    val sign = if (totalMinutes < 0) "-" else "+"
    val absoluteMinutes = abs(totalMinutes)
    val hours = absoluteMinutes / 60
    val minutes = absoluteMinutes % 60
    return sign + hours.toString().padStart(2, '0') + ":" + minutes.toString().padStart(2, '0')
}
