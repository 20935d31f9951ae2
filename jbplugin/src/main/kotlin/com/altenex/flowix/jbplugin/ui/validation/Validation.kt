/*
 * Input checks for form fields, each an extension on ValidationInfoBuilder that turns a raw string
 * into either a ValidationInfo error or null when the value is accepted. Numeric checks test the
 * number's shape with isIntNumber/isFloatingNumber and then compare it against a range taken from
 * the PGType. Temporal checks either parse with java.time using the type's default format pattern
 * or hand the work to a TemporalTypeSpec. List, array and range inputs are matched as whole
 * strings by regexes. In every list form the literal null token stands for an element.
 */
package com.altenex.flowix.jbplugin.ui.validation

import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.errPgType
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.internal.TemporalTypeSpec
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.layout.ValidationInfoBuilder

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.format.DateTimeFormatter

/**
 * Literal token that the list validators accept in place of an element; it is put into both the
 * regexes and the example messages, so changing it changes both.
 */
private const val CUSTOM_NULL_VALUE = "null"

/**
 * Ensures the input string is not empty
 *
 * @param value the value to validate
 * @param text error message
 * @return error info when validation failed
 */
internal fun ValidationInfoBuilder.mustBeNotEmpty(
    value: String,
    text: String = "Please specify a non-empty value",
) = if (value.isEmpty()) error(text) else null

/**
 * Ensures the input string represents a valid number within the specified integer range
 *
 * @param value The string value to validate
 * @param range The valid integer range (start..endInclusive)
 * @return Error info with a range specification message if validation fails
 */
internal fun ValidationInfoBuilder.mustBeInLongRange(value: String, range: LongRange) =
    errorIfFalse(this, "Please specify a valid number in range $range") {
        // The && short-circuits, so toLong only runs on text that isIntNumber accepts; for example
        // "5" with 1..10 passes, while "5.0" fails without being converted.
        value.isIntNumber() && value.toLong() in range
    }

/**
 * Validates that a string represents a valid number within the specified PostgreSQL numeric type range.
 *
 * @param value The string value to validate
 * @param pgType The PostgreSQL numeric type against which to validate
 * @return Error info if validation fails, null if validation passes
 */
fun ValidationInfoBuilder.mustBeValidSeq(value: String, pgType: PGType): ValidationInfo? {
    // Text is accepted here if it has either number shape; the branches below then convert it to
    // the kind of number their type needs.
    if (!value.isIntNumber() && !value.isFloatingNumber()) {
        return error("Please specify a valid number")
    }
    return when (pgType) {
        PGType.SMALLINT, PGType.INTEGER, PGType.BIGINT,
        PGType.SMALLINT_ARRAY, PGType.INTEGER_ARRAY, PGType.BIGINT_ARRAY,
        PGType.INT4RANGE, PGType.INT8RANGE,
            -> {
            // Scalar, array and range integer types share one bound, which the PGType supplies.
            val range = pgType.asIntJvmRange()
            errorIfFalse(this, "Please specify a valid number in range $range") {
                value.toLong() in range
            }
        }

        PGType.REAL, PGType.DOUBLE, PGType.REAL_ARRAY, PGType.DOUBLE_ARRAY -> {
            val range = pgType.asFloatingJvmRange()
            errorIfFalse(this, "Please specify a valid number in range $range") {
                value.toDouble() in range
            }
        }

        // Only the number shape above is checked for NUMERIC types; this returns null, which means
        // the value is accepted.
        PGType.NUMERIC, PGType.NUMERIC_ARRAY,
        PGType.NUMRANGE,
            -> null

        else -> errPgType()
    }
}

/**
 * Each lambda is evaluated only when needed, and each requires both sides to be of its kind, so a
 * mixed or non-numeric pair produces no error here; "10" and "2" trip the integer comparison.
 */
fun ValidationInfoBuilder.mustBeValidMinAndMax(minValue: String, maxValue: String) =
    errorIfTrue(this, "The minimum value must be less than or equal to the maximum value") {

        val intOutOfRange = {
            (minValue.isIntNumber() && maxValue.isIntNumber()) && (minValue.toLong() > maxValue.toLong())
        }

        val floatOutOfRange = {
            (minValue.isFloatingNumber() && maxValue.isFloatingNumber()) && minValue.toDouble() > maxValue.toDouble()
        }

        intOutOfRange() || floatOutOfRange()
    }

fun ValidationInfoBuilder.mustBeValidTimeFormat(value: String, pgType: PGType): ValidationInfo? {
    val formatter = DateTimeFormatter.ofPattern(pgType.defaultFormat())
    return errorIfThrow(this, "Only this format is accepted: ${pgType.defaultFormat()}") {
        // The parsed value is discarded; each branch matters only for whether its parse throws.
        when (pgType) {
            PGType.DATE -> {
                LocalDate.parse(value, formatter)
            }

            PGType.TIME -> {
                LocalTime.parse(value, formatter)
            }

            PGType.TIMETZ -> {
                OffsetTime.parse(value, formatter)
            }

            PGType.TIMESTAMP -> {
                LocalDateTime.parse(value, formatter)
            }

            PGType.TIMESTAMPTZ -> {
                OffsetDateTime.parse(value, formatter)
            }

            else -> error("Wrong pg type")
        }
    }
}

/**
 * The accepted format is decided entirely by spec.isValid; the message only shows spec.format.
 */
internal fun ValidationInfoBuilder.mustBeValidTemporalFormat(value: String, spec: TemporalTypeSpec) =
    errorIfFalse(this, "Only this format is accepted: ${spec.format}") {
        spec.isValid(value)
    }

/**
 * Parses both bounds, checks their order and then, for offset types, compares their offsets; any
 * exception, including the one from the unsupported-type branch, is reported as the format
 * message.
 */
fun ValidationInfoBuilder.mustBeValidSeq(min: String, max: String, pgType: PGType): ValidationInfo? {
    val formatter = DateTimeFormatter.ofPattern(pgType.defaultFormat())

    return try {
        val invalid = when (pgType) {
            PGType.DATE -> {
                validate(min, max, formatter, LocalDate::parse, LocalDate::isAfter)
            }

            PGType.TIME -> {
                validate(min, max, formatter, LocalTime::parse, LocalTime::isAfter)
            }

            PGType.TIMETZ -> {
                validate(min, max, formatter, OffsetTime::parse, OffsetTime::isAfter)
            }

            PGType.TIMESTAMP -> {
                validate(min, max, formatter, LocalDateTime::parse, LocalDateTime::isAfter)
            }

            PGType.TIMESTAMPTZ -> {
                validate(min, max, formatter, OffsetDateTime::parse, OffsetDateTime::isAfter)
            }

            else -> kotlin.error("Wrong pg type")
        }

        // invalid is true only when min is strictly after max, so equal bounds produce no error.
        if (invalid) error("The minimum value must be less than the maximum value")
        //tz offsets (last 6 chars) must be equal
        else if (pgType in setOf(PGType.TIMETZ, PGType.TIMESTAMPTZ)) {
            // The offset is compared as text, taking the last six characters, so "12:00:00+03:00"
            // yields "+03:00"; a string shorter than six characters makes substring throw, which
            // the catch reports as the format message.
            val minTZ = min.substring(min.length - 6)
            val maxTZ = max.substring(max.length - 6)
            if (minTZ != maxTZ) {
                error("Time zone values must be identical")
            } else {
                null
            }
        } else {
            null
        }
    } catch (err: Throwable) {
        error("Only this format is accepted: ${pgType.defaultFormat()}")
    }
}

/**
 * Follows the same order as the PGType overload: bound order first, then the offset match, with
 * anything thrown by the spec reported as the format message.
 */
internal fun ValidationInfoBuilder.mustBeValidTemporalSeq(min: String, max: String, spec: TemporalTypeSpec) =
    try {
        if (spec.isAfter(min, max)) {
            error("The minimum value must be less than the maximum value")
        } else if (!spec.hasMatchingOffset(min, max)) {
            error("Time zone values must be identical")
        } else {
            null
        }
    } catch (err: Throwable) {
        error("Only this format is accepted: ${spec.format}")
    }

/**
 * Inline helper that lets each temporal type reuse one flow, and returns true when the parsed min
 * lies after the parsed max.
 */
private inline fun <T> validate(
    min: String,
    max: String,
    formatter: DateTimeFormatter,
    parseFunc: (String, DateTimeFormatter) -> T,
    isAfterFunc: T.(T) -> Boolean,
): Boolean {
    // min is parsed first, so a bad min throws before max is read; the exception reaches the
    // caller's catch.
    val minT = parseFunc(min, formatter)
    val maxT = parseFunc(max, formatter)
    return isAfterFunc(minT, maxT)
}

fun ValidationInfoBuilder.mustBeValidTimeList(value: String, pgType: PGType): ValidationInfo? {
    // The separator allows at most one whitespace character on each side of the comma; in "a  ,b"
    // the first item keeps a trailing space, so its parse throws.
    val list = value.split(Regex("\\s?,\\s?"))
    val formatter = DateTimeFormatter.ofPattern(pgType.defaultFormat())
    return errorIfThrow(this, "Please specify a valid date/time list: ${pgType.defaultFormat()}, ...") {
        list.forEach {
            // Items equal to "null" are skipped; the match is case-sensitive, so "NULL" is parsed
            // and fails.
            if (it != CUSTOM_NULL_VALUE) {
                when (pgType) {
                    PGType.DATE -> {
                        LocalDate.parse(it, formatter)
                    }

                    PGType.TIME -> {
                        LocalTime.parse(it, formatter)
                    }

                    PGType.TIMETZ -> {
                        OffsetTime.parse(it, formatter)
                    }

                    PGType.TIMESTAMP -> {
                        LocalDateTime.parse(it, formatter)
                    }

                    PGType.TIMESTAMPTZ -> {
                        OffsetDateTime.parse(it, formatter)
                    }

                    else -> errPgType()
                }
            }
        }
    }
}

internal fun ValidationInfoBuilder.mustBeValidTemporalList(value: String, spec: TemporalTypeSpec) =
    errorIfThrow(this, "Please specify a valid date/time list: ${spec.format}, ...") {
        value.split(Regex("\\s?,\\s?")).forEach {
            if (it != CUSTOM_NULL_VALUE) {
                // check turns a false result from isValid into an IllegalStateException, so
                // errorIfThrow can report invalid items the same way as parse failures.
                check(spec.isValid(it)) { "Invalid date/time value" }
            }
        }
    }

fun ValidationInfoBuilder.mustBeIntSeq(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of numbers: 1,2,100,$CUSTOM_NULL_VALUE,...") {
        // The whole string must match, so "1, -2,null" passes, while "1,,2", "+1" and an empty
        // string fail.
        val regex = Regex("(?:$CUSTOM_NULL_VALUE|-?\\d+)(\\s?,\\s?(?:$CUSTOM_NULL_VALUE|-?\\d+))*")
        regex.matches(value)
    }

fun ValidationInfoBuilder.mustBeFloatingSeq(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of numbers: 0.1,2.3,$CUSTOM_NULL_VALUE,...") {
        // A fraction needs digits on both sides of the point: "0.5" matches, while ".5" and "5."
        // do not.
        val regex = Regex("(?:$CUSTOM_NULL_VALUE|-?\\d+(\\.\\d+)?)(\\s?,\\s?(?:$CUSTOM_NULL_VALUE|-?\\d+(\\.\\d+)?))*")
        regex.matches(value)
    }

fun ValidationInfoBuilder.mustBeStringSeq(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of strings: val1,val2,$CUSTOM_NULL_VALUE...") {
        // Blank input is rejected; the split is on raw commas, so "a, b" passes while "a,,b" and a
        // trailing comma leave an empty piece and fail.
        if (!value.isBlank()) {
            value.split(',').all { it.trim().isNotEmpty() }
        } else {
            false
        }
    }

fun ValidationInfoBuilder.mustBeValidFloatingStep(value: String, field: Field): ValidationInfo? {
    // The same defaultMax serves as the upper bound and appears in the message.
    val defaultMax = field.pgType().defaultMax(field)
    val errMsg = "Please specify a valid positive number less than or equal to $defaultMax"
    val pgType = field.pgType()

    return errorIfTrue(this, errMsg) {
        // Text that isFloatingNumber rejects is an error at once, without building any BigDecimal.
        val isFloatingValue = value.isFloatingNumber()
        if (isFloatingValue) {
            // Zero and negative steps are rejected; the comparison with defaultMax goes through
            // BigDecimal, so the upper bound is compared exactly.
            val isNotPositive = BigDecimal(value).signum() <= 0
            val isMoreThanMax = BigDecimal(value) > BigDecimal(defaultMax)
            // Only NUMERIC fields with declared precision and scale check the step's digits:
            // "0.125" has precision 3 and scale 3, so it is rejected for a field with scale 2.
            val stepMoreThanPrecision = pgType == PGType.NUMERIC
                    && !field.unconstrained()
                    && (BigDecimal(value).precision() > field.precision || BigDecimal(value).scale() > field.scale)

            isNotPositive || isMoreThanMax || stepMoreThanPrecision
        } else {
            true
        }
    }
}

fun ValidationInfoBuilder.mustBeIntArray(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of arrays: {1},{1,2,3},{},${CUSTOM_NULL_VALUE}...") {
        // The \d* lets "{}" match as an empty array; between arrays, one whitespace character is
        // allowed before and after the comma.
        val numArr = """\{-?\d*(\s?,\s?-?\d+)*}"""
        val regex = Regex("(?:$CUSTOM_NULL_VALUE|$numArr)\\s?(,\\s?(?:$CUSTOM_NULL_VALUE|$numArr))*")
        regex.matches(value)
    }

fun ValidationInfoBuilder.mustBeFloatingArray(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of arrays: {1,1.1},{1.23,2.12,3.2123},{},${CUSTOM_NULL_VALUE}...") {
        // Here the first element's integer part is optional as well, so "{}" still matches; later
        // elements need integer digits.
        val numArr = """\{-?\d*(\.\d+)?(\s?,\s?-?\d+(\.\d+)?)*}"""
        val regex = Regex("(?:$CUSTOM_NULL_VALUE|$numArr)\\s?(,\\s?(?:$CUSTOM_NULL_VALUE|$numArr))*")
        regex.matches(value)
    }

fun ValidationInfoBuilder.mustBeIntRange(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of ranges: [1,2],(-11,0],[,],${CUSTOM_NULL_VALUE}...") {
        // Either bracket style may open or close a range, and both bounds are optional, so "[,]"
        // and "(-11,0]" match; no spaces are allowed inside a range.
        val range = """[(\[](-?\d+)?,(-?\d+)?[)\]]"""
        val regex = Regex("(?:$CUSTOM_NULL_VALUE|$range)\\s?(,\\s?(?:$CUSTOM_NULL_VALUE|$range))*")
        regex.matches(value)
    }

fun ValidationInfoBuilder.mustBeNumRange(value: String) =
    errorIfFalse(this, "Please specify a valid comma-separated list of ranges: [1.23,2],(-11.23,0.33],[,],${CUSTOM_NULL_VALUE}...") {
        // Same shape as the integer ranges, but each bound may carry a fraction with digits after
        // the point, as in "(-11.23,0.33]".
        val range = """[(\[](-?\d+(\.\d+)?)?,(-?\d+(\.\d+)?)?[)\]]"""
        val regex = Regex("(?:$CUSTOM_NULL_VALUE|$range)\\s?(,\\s?(?:$CUSTOM_NULL_VALUE|$range))*")
        regex.matches(value)
    }

fun ValidationInfoBuilder.mustBeUnsupportedVal(value: String) =
    errorIfFalse(
        this,
        "⚠\uFE0F This type is currently not fully supported. Using it may cause unexpected behavior. " +
            "You can input values in the appropriate format at your own risk. " +
            "Wrap values with double quotes \"val1\", \"val2\" ..."
    ) {
        // Empty input counts as valid, so no warning is shown until something is typed.
        if (value.isEmpty()) return@errorIfFalse true
        // Each item is either null or double-quoted text with no quotes inside and at least one
        // character: "\"a\", null" matches, while "\"\"" and unquoted a do not.
        val regex = Regex(""" (?:$CUSTOM_NULL_VALUE|"[^"]+")(\s?,\s?(?:$CUSTOM_NULL_VALUE|"[^"]+"))* """.trim())
        regex.matches(value)
    }
