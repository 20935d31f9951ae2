/*
 * Catalogs database column types as enum constants, each carrying an oid and a size, and derives
 * per-type data from them: JVM numeric ranges, default lower and upper bounds as strings, a format
 * or step string, and an array-aware display name. The bound methods take an optional Field, so
 * NUMERIC bounds can follow its precision and scale, and character bounds can follow its length.
 * Date and time bounds are computed from the current clock on every call and rendered with the
 * pattern returned by defaultFormat(). supportedTypes is a deduplicated subset sorted by the
 * display name that toString produces.
 */
package com.altenex.flowix.jbplugin.internal

import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.errPgType
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Neither oid nor size is read inside this enum; size is -1 on every _ARRAY constant and on many
 * scalar ones.
 */
enum class PGType(val oid: Int, val size: Int) {
    UNSPECIFIED(oid = 0, size = -1),
    SMALLINT(oid = 21, size = 2),
    SMALLINT_ARRAY(oid = 1005, size = -1),
    INTEGER(oid = 23, size = 4),
    INTEGER_ARRAY(oid = 1007, size = -1),
    BIGINT(oid = 20, size = 8),
    BIGINT_ARRAY(oid = 1016, size = -1),
    TEXT(oid = 25, size = -1),
    TEXT_ARRAY(oid = 1009, size = -1),
    NUMERIC(oid = 1700, size = -1),
    NUMERIC_ARRAY(oid = 1231, size = -1),
    REAL(oid = 700, size = 4),
    REAL_ARRAY(oid = 1021, size = -1),
    DOUBLE(oid = 701, size = 8),
    DOUBLE_ARRAY(oid = 1022, size = -1),
    BOOL(oid = 16, size = 1),
    BOOL_ARRAY(oid = 1000, size = -1),
    DATE(oid = 1082, size = 4),
    DATE_ARRAY(oid = 1182, size = -1),
    TIME(oid = 1083, size = 8),
    TIME_ARRAY(oid = 1183, size = -1),
    TIMETZ(oid = 1266, size = 12),
    TIMETZ_ARRAY(oid = 1270, size = -1),
    TIMESTAMP(oid = 1114, size = 8),
    TIMESTAMP_ARRAY(oid = 1115, size = -1),
    TIMESTAMPTZ(oid = 1184, size = 8),
    TIMESTAMPTZ_ARRAY(oid = 1185, size = -1),
    BYTEA(oid = 17, size = -1),
    BYTEA_ARRAY(oid = 1001, size = -1),
    VARCHAR(oid = 1043, size = -1),
    VARCHAR_ARRAY(oid = 1015, size = -1),
    OID(oid = 26, size = 4),
    OID_ARRAY(oid = 1028, size = -1),
    BPCHAR(oid = 1042, size = -1),
    BPCHAR_ARRAY(oid = 1014, size = -1),
    MONEY(oid = 790, size = 8),
    MONEY_ARRAY(oid = 791, size = -1),
    NAME(oid = 19, size = 63),
    NAME_ARRAY(oid = 1003, size = -1),
    BIT(oid = 1560, size = -1),
    BIT_ARRAY(oid = 1561, size = -1),
    VOID(oid = 2278, size = -1),
    INTERVAL(oid = 1186, size = 16),
    CHAR(oid = 18, size = -1),
    CHAR_ARRAY(oid = 1002, size = -1),
    VARBIT(oid = 1562, size = -1),
    VARBIT_ARRAY(oid = 1563, size = -1),
    UUID(oid = 2950, size = 16),
    UUID_ARRAY(oid = 2951, size = -1),
    XML(oid = 142, size = -1),
    XML_ARRAY(oid = 143, size = -1),

    // -- JSON Types
    JSONB(oid = 3802, size = -1),
    JSON(oid = 114, size = -1),
    JSON_ARRAY(oid = 199, size = -1), // -- JSON ARRAY
    // -- Pseudo Types
    REF_CURSOR(oid = 1790, size = -1),
    REF_CURSOR_ARRAY(oid = 2201, size = -1),
    // -- Geometric Types
    LINE(oid = 628, size = 24),
    LSEQ(oid = 601, size = 32),
    PATH(oid = 602, size = -1),
    POLYGON(oid = 604, size = -1),
    CIRCLE(oid = 718, size = 24),
    POINT(oid = 600, size = -1),
    POINT_ARRAY(oid = 1017, size = -1),
    BOX(oid = 603, size = -1),
    BOX_ARRAY(oid = 1020, size = -1),
    // -- Network Address Types
    INET(oid = 869, size = -1),
    CIDR(oid = 650, size = -1),
    MACADDR(oid = 829, size = 6),
    MACADDR8(oid = 774, size = 8),
    // -- TEXT SEARCH Types
    TSVECTOR(oid = 3614, size = -1),
    TSQUERY(oid = 3615, size = -1),
    // -- RANGES
    INT4RANGE(oid = 3904, size = -1),
    INT4MULTIRANGE(oid = 4451, size = -1),
    INT8RANGE(oid = 3926, size = -1),
    INT8MULTIRANGE(oid = 4536, size = -1),
    NUMRANGE(oid = 3906, size = -1),
    NUMMULTIRANGE(oid = 4532, size = -1),
    TSRANGE(oid = 3908, size = -1),
    TSMULTIRANGE(oid = 4533, size = -1),
    TSTZRANGE(oid = 3910, size = -1),
    TSTZMULTIRANGE(oid = 4534, size = -1),
    DATERANGE(oid = 3912, size = -1),
    DATEMULTIRANGE(oid = 4535, size = -1),

    /**
     * UNKNOWN and UNSPECIFIED are absent from supportedTypes, get "" from the default methods, and
     * reach errPgType() in both range methods.
     */
    UNKNOWN(oid = -1, size = -1);

    /**
     * Decided purely by the constant's name, so REF_CURSOR_ARRAY and JSON_ARRAY both count as
     * arrays.
     */
    fun isArray() = name.endsWith(ARRAY_POSTFIX)
    /**
     * Cuts at the first underscore, so TIMETZ_ARRAY gives TIMETZ and REF_CURSOR gives REF.
     */
    val baseTypeName: String
        get() = name.substringBefore("_")

    /**
     * Array constants share their element's range; INT4RANGE is mapped to the full Long range, not
     * the Int one, and every other constant is handed to errPgType().
     */
    fun asIntJvmRange(): LongRange =
        when (this) {
            SMALLINT, SMALLINT_ARRAY -> Short.MIN_VALUE.toLong()..Short.MAX_VALUE.toLong()
            INTEGER, INTEGER_ARRAY -> Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
            BIGINT, BIGINT_ARRAY, INT4RANGE, INT8RANGE -> Long.MIN_VALUE..Long.MAX_VALUE
            else -> errPgType()
        }

    /**
     * REAL widens Float bounds to Double, so its range is about ±3.4e38, while DOUBLE and all
     * NUMERIC forms use ±Double.MAX_VALUE.
     */
    fun asFloatingJvmRange(): ClosedFloatingPointRange<Double> =
        when (this) {
            REAL, REAL_ARRAY -> -Float.MAX_VALUE.toDouble()..Float.MAX_VALUE.toDouble()
            DOUBLE, NUMERIC, DOUBLE_ARRAY, NUMERIC_ARRAY, NUMRANGE -> -Double.MAX_VALUE..Double.MAX_VALUE
            else -> errPgType()
        }

    /**
     * Returns the (min, max) bounds of a NUMERIC column as decimal strings,
     * derived from the precision and scale of [field]. The minimum is
     * always `0.00`.
     */
    private fun numericBounds(field: Field?): Pair<String, String> {
        // A null field makes the safe call yield null, which is not true, so the null case moves
        // on to the fallback precision and scale below.
        if (field?.unconstrained() == true) {
            return "0.00" to "10000.00"
        }
        // Without metadata, assume precision 15 and scale 12.
        val precision = field?.precision ?: 15
        val scale = field?.scale ?: 12
        // Impossible metadata such as precision 0 or scale above precision takes the same fixed
        // bounds as an unconstrained column.
        if (precision <= 0 || scale < 0 || precision < scale) {
            return "0.00" to "10000.00"
        }
        // Integer part of the maximum, chosen by the number of integer
        // digits and capped at 100.
        val intDigits = precision - scale
        // Example: precision 5, scale 2 gives 3 integer digits and so a cap of 100; precision 3,
        // scale 1 gives 2 digits and a cap of 10.
        val intCap = when (intDigits) {
            0 -> 0   // all decimals: the fraction is filled with nines
            1 -> 1
            2 -> 10
            else -> 100
        }
        // The fraction never exceeds two digits whatever the scale: (5,2) gives "100.00", (3,1)
        // gives "10.0", (2,2) gives "0.99", (1,0) gives "1", and with no field (15,12) gives
        // "100.00".
        val max = when (scale) {
            0 -> "$intCap"
            1 -> "$intCap.${if (intCap == 0) "9" else "0"}"
            else -> "$intCap.${(if (intCap == 0) "9" else "0").repeat(2)}"
        }
        return "0.00" to max
    }

    fun defaultMin(field: Field? = null): String {
        // Read fresh on each call, so the result moves with the clock and a separate defaultMax
        // call sees a slightly later instant.
        val oneYearAgo = ZonedDateTime.now().minusYears(1)
        // Any type not listed, including BOOL and the date and time arrays, gets an empty string.
        return when (this) {
            SMALLINT, SMALLINT_ARRAY -> "0"
            INTEGER, INTEGER_ARRAY -> "1"
            BIGINT, BIGINT_ARRAY -> "1"
            INT4RANGE, INT8RANGE -> "-1"
            REAL, REAL_ARRAY -> "-100.0"
            DOUBLE, DOUBLE_ARRAY -> "-1000.0"
            // Only the first of the pair is used; it is always "0.00".
            NUMERIC, NUMERIC_ARRAY -> numericBounds(field).first
            NUMRANGE -> "-9.9"
            // The pattern comes from defaultFormat(), so these strings change if that method's
            // pattern for the type changes.
            DATE, TIMESTAMP, TIMESTAMPTZ -> oneYearAgo.format(DateTimeFormatter.ofPattern(defaultFormat()))
            TIME -> "00:00:00"
            // The TIMETZ pattern holds only time and offset, so the year shift does not appear; a
            // result looks like "14:05:09+02:00".
            TIMETZ -> oneYearAgo.format(DateTimeFormatter.ofPattern(defaultFormat()))
            INTERVAL -> "0 days"
            TEXT -> "10"
            BPCHAR, VARCHAR, CHAR -> "1"
            else -> ""
        }
    }

    fun defaultMax(field: Field? = null): String {
        val oneYearFromNow = ZonedDateTime.now().plusYears(1)
        return when (this) {
            SMALLINT, SMALLINT_ARRAY -> "100"
            INTEGER, INTEGER_ARRAY -> "10000"
            BIGINT, BIGINT_ARRAY -> "1000000"
            INT4RANGE, INT8RANGE -> "10"
            REAL, REAL_ARRAY -> "100.0"
            DOUBLE, DOUBLE_ARRAY -> "1000.0"
            NUMERIC, NUMERIC_ARRAY -> numericBounds(field).second
            NUMRANGE -> "9.9"
            DATE, TIMESTAMP, TIMESTAMPTZ -> oneYearFromNow.format(DateTimeFormatter.ofPattern(defaultFormat()))
            TIME -> "23:59:59"
            TIMETZ -> oneYearFromNow.format(DateTimeFormatter.ofPattern(defaultFormat()))
            INTERVAL -> "365 days"
            TEXT -> "20"
            // Uses the field's length only when it lies in 0..9: length 5 gives "5", length 255 or
            // a missing field gives "10", and length 0 gives "0".
            BPCHAR, VARCHAR, CHAR -> (field?.length?.takeIf { it in 0..9 } ?: 10).toString()
            else -> ""
        }
    }

    /**
     * Serves two roles: numeric types get a step string such as "0.01", and date and time types
     * get a DateTimeFormatter pattern. Only the second kind is passed to ofPattern, by defaultMin
     * and defaultMax.
     */
    fun defaultFormat(): String =
        when (this) {
            SMALLINT, SMALLINT_ARRAY,
            INTEGER, INTEGER_ARRAY,
            BIGINT, BIGINT_ARRAY,
            INT4RANGE, INT8RANGE,
            -> "1"

            REAL, REAL_ARRAY,
            DOUBLE, DOUBLE_ARRAY,
            NUMRANGE,
            -> "0.1"

            NUMERIC, NUMERIC_ARRAY -> "0.01"

            DATE -> "yyyy-MM-dd"
            TIMESTAMP -> "yyyy-MM-dd HH:mm:ss"
            // Lowercase xxx prints the offset as +HH:MM and shows "+00:00" for a zero offset
            // rather than "Z".
            TIMESTAMPTZ -> "yyyy-MM-dd HH:mm:ssxxx"
            TIME -> "HH:mm:ss"
            TIMETZ -> "HH:mm:ssxxx"
            else -> ""
        }

    override fun toString(): String {
        val stringName = super.toString()
        // INTEGER_ARRAY displays as "INTEGER[]"; scalar names pass through unchanged.
        return if (stringName.endsWith(ARRAY_POSTFIX)) stringName.replace(ARRAY_POSTFIX, "[]") else stringName
    }

    companion object {
        const val ARRAY_POSTFIX = "_ARRAY"

        /**
         * distinct() drops the repeated POINT and POINT_ARRAY entries, and sorting by the display
         * name puts each array right after its scalar, e.g. "INTEGER" before "INTEGER[]".
         * UNSPECIFIED, UNKNOWN, VOID, NAME_ARRAY, OID_ARRAY, MONEY_ARRAY and both REF_CURSOR
         * constants are left out.
         */
        val supportedTypes: List<PGType> =
            listOf(
                SMALLINT,
                SMALLINT_ARRAY,
                INTEGER,
                INTEGER_ARRAY,
                BIGINT,
                BIGINT_ARRAY,
                NUMERIC,
                NUMERIC_ARRAY,
                REAL,
                REAL_ARRAY,
                DOUBLE,
                DOUBLE_ARRAY,
                BOOL,
                BOOL_ARRAY,
                DATE,
                DATE_ARRAY,
                TIME,
                TIME_ARRAY,
                TIMETZ,
                TIMETZ_ARRAY,
                TIMESTAMP,
                TIMESTAMP_ARRAY,
                TIMESTAMPTZ,
                TIMESTAMPTZ_ARRAY,
                BYTEA,
                BYTEA_ARRAY,
                VARCHAR,
                VARCHAR_ARRAY,
                BPCHAR,
                BPCHAR_ARRAY,
                TEXT,
                TEXT_ARRAY,
                NAME,
                OID,
                INTERVAL,
                CHAR,
                CHAR_ARRAY,
                JSON,
                JSON_ARRAY,
                JSONB,
                XML,
                XML_ARRAY,
                UUID,
                UUID_ARRAY,
                POINT,
                POINT_ARRAY,
                INT4RANGE,
                INT8RANGE,
                NUMRANGE,
                TSRANGE,
                TSTZRANGE,
                DATERANGE,
                INT4MULTIRANGE,
                INT8MULTIRANGE,
                NUMMULTIRANGE,
                TSMULTIRANGE,
                TSTZMULTIRANGE,
                DATEMULTIRANGE,
                LINE,
                LSEQ,
                PATH,
                POLYGON,
                CIRCLE,
                POINT,
                POINT_ARRAY,
                BOX,
                BOX_ARRAY,
                INET,
                CIDR,
                MACADDR,
                MACADDR8,
                TSVECTOR,
                TSQUERY,
                BIT,
                BIT_ARRAY,
                VARBIT,
                VARBIT_ARRAY,
                MONEY,
            ).distinct().sortedBy { it.toString() }
    }
}
