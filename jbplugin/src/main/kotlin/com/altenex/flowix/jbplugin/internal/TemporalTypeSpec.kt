/*
 * Describes how one PostgreSQL temporal column's values are parsed, validated, compared and
 * formatted with a single pattern, and builds those descriptions from a PGType. The kind and
 * offset mode decide which java.time type a string is parsed into. Normalizing, range checks and
 * offset selection all go through that parsing, so they reject values the pattern can't read.
 * Offsets are turned into strings like "+05:30" for reuse when formatting local values.
 */
package com.altenex.flowix.jbplugin.internal

import com.altenex.flowix.jbplugin.data.Field
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

internal data class TemporalTypeSpec(
    val kind: TemporalKind,
    val format: String,
    val defaultMin: String,
    val defaultMax: String,
    val offsetMode: TemporalOffsetMode = TemporalOffsetMode.NONE,
    val datePickerFormat: String = DEFAULT_DATE_PICKER_FORMAT,
    val timePickerFormat: String = DEFAULT_TIME_PICKER_FORMAT,
) {
    /**
     * One formatter serves both parsing and formatting, so a value written by format always uses
     * the same pattern that parse expects; an invalid pattern throws when the spec is constructed.
     */
    private val formatter = DateTimeFormatter.ofPattern(format)

    /**
     * A blank or unparseable value is replaced by defaultMin or defaultMax, depending on minValue;
     * the fallback itself is returned unchecked.
     */
    fun normalize(value: String, minValue: Boolean): String {
        val fallback = if (minValue) defaultMin else defaultMax
        val candidate = value.ifBlank { fallback }
        return if (isValid(candidate)) candidate else fallback
    }

    /**
     * Any exception thrown while parsing counts as invalid, so this never throws.
     */
    fun isValid(value: String): Boolean = runCatching { parse(value) }.isSuccess

    /**
     * Both values must parse or this throws. Offset values are compared as instants, so
     * "10:00+02:00" is not after "09:00+00:00".
     */
    fun isAfter(min: String, max: String): Boolean = when (kind) {
        TemporalKind.DATE -> parseDate(min).isAfter(parseDate(max))
        TemporalKind.TIME -> if (offsetMode == TemporalOffsetMode.SHARED_OFFSET) {
            parseOffsetTime(min).isAfter(parseOffsetTime(max))
        } else {
            parseTime(min).isAfter(parseTime(max))
        }
        TemporalKind.DATE_TIME -> if (offsetMode == TemporalOffsetMode.SHARED_OFFSET) {
            parseOffsetDateTime(min).isAfter(parseOffsetDateTime(max))
        } else {
            parseDateTime(min).isAfter(parseDateTime(max))
        }
    }

    /**
     * Only consults offsets when offsetMode is not NONE; an unparseable value throws here, so
     * callers should validate first.
     */
    fun hasMatchingOffset(min: String, max: String): Boolean =
        offsetMode == TemporalOffsetMode.NONE || parseOffset(min) == parseOffset(max)

    /**
     * Unreadable offsets become null and the readable one wins, with min preferred. For example,
     * min "+02:00" and max unparseable gives "+02:00". When both are null, as for dates, the
     * result is "+00:00".
     */
    fun selectedOffset(min: String, max: String): String {
        val minOffset = parsedOffsetOrNull(min)
        val maxOffset = parsedOffsetOrNull(max)
        val selected = if (minOffset == maxOffset) {
            minOffset
        } else {
            minOffset ?: maxOffset
        }
        return formatOffset(selected)
    }

    fun parseDate(value: String): LocalDate = LocalDate.parse(value, formatter)
    fun parseTime(value: String): LocalTime = LocalTime.parse(value, formatter)
    fun parseDateTime(value: String): LocalDateTime = LocalDateTime.parse(value, formatter)
    fun parseOffsetTime(value: String): OffsetTime = OffsetTime.parse(value, formatter)
    fun parseOffsetDateTime(value: String): OffsetDateTime = OffsetDateTime.parse(value, formatter)

    fun format(value: LocalDate): String = value.format(formatter)
    fun format(value: LocalTime): String = value.format(formatter)
    fun format(value: LocalDateTime): String = value.format(formatter)
    /**
     * ZoneOffset.of accepts strings such as "+02:00" and throws DateTimeException on a malformed
     * offset.
     */
    fun format(value: LocalTime, offset: String): String =
        value.atOffset(ZoneOffset.of(offset)).format(formatter)
    fun format(value: LocalDateTime, offset: String): String =
        value.atOffset(ZoneOffset.of(offset)).format(formatter)

    private fun parse(value: String): Any = when (kind) {
        TemporalKind.DATE -> parseDate(value)
        TemporalKind.TIME ->
            if (offsetMode == TemporalOffsetMode.SHARED_OFFSET) parseOffsetTime(value) else parseTime(value)
        TemporalKind.DATE_TIME ->
            if (offsetMode == TemporalOffsetMode.SHARED_OFFSET) parseOffsetDateTime(value) else parseDateTime(value)
    }

    /**
     * Dates have no offset, so asking for one throws; parsedOffsetOrNull turns that into null.
     */
    private fun parseOffset(value: String): ZoneOffset = when (kind) {
        TemporalKind.DATE -> error("Date values do not have offsets")
        TemporalKind.TIME -> parseOffsetTime(value).offset
        TemporalKind.DATE_TIME -> parseOffsetDateTime(value).offset
    }

    private fun parsedOffsetOrNull(value: String): ZoneOffset? =
        runCatching { parseOffset(value) }.getOrNull()

    companion object {
        const val DEFAULT_DATE_PICKER_FORMAT = "yyyy-MM-dd"
        const val DEFAULT_TIME_PICKER_FORMAT = "HH:mm:ss"
    }
}

/**
 * Only the five date and time types map to a spec, and any other type throws. The two zoned types
 * get SHARED_OFFSET.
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
 * A null offset formats as UTC, "+00:00". Integer division drops leftover seconds, so +05:30:45
 * becomes 330 minutes.
 */
internal fun formatOffset(offset: ZoneOffset?): String {
    val actualOffset = offset ?: ZoneOffset.UTC
    return formatOffset(actualOffset.totalSeconds / 60)
}

/**
 * The sign is taken before abs, so -330 gives "-05:30" and 0 gives "+00:00".
 */
internal fun formatOffset(totalMinutes: Int): String {
    val sign = if (totalMinutes < 0) "-" else "+"
    val absoluteMinutes = abs(totalMinutes)
    val hours = absoluteMinutes / 60
    val minutes = absoluteMinutes % 60
    return sign + hours.toString().padStart(2, '0') + ":" + minutes.toString().padStart(2, '0')
}
