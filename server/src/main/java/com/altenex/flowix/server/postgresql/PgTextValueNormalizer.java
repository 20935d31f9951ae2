package com.altenex.flowix.server.postgresql;

import com.altenex.flowix.server.data.MockField;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * Turns a CSV cell into the text PostgreSQL itself would send for the field's type: booleans as
 * t/f, timestamps with a space separator and timestamptz in the session time zone. Cells that do
 * not parse, and other types, are sent as written.
 */
public final class PgTextValueNormalizer {

    private static final DateTimeFormatter INPUT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .optionalStart().appendOffset("+HH:mm", "Z").optionalEnd()
            .toFormatter(Locale.ROOT);

    private static final DateTimeFormatter TIMESTAMP_OUTPUT = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.MICRO_OF_SECOND, 0, 6, true).optionalEnd()
            .toFormatter(Locale.ROOT);

    private PgTextValueNormalizer() {
    }

    public static String normalize(MockField field, String value, PgSessionContext sessionContext) {
        Oid oid;
        try {
            oid = Oid.fromCode(field.oid());
        } catch (IllegalStateException e) {
            return value;
        }
        return switch (oid) {
            case BOOL -> normalizeBool(value);
            case TIMESTAMP -> normalizeTimestamp(value);
            case TIMESTAMPTZ -> normalizeTimestampTz(value, sessionContext);
            default -> value;
        };
    }

    private static String normalizeBool(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "t", "true", "y", "yes", "on", "1" -> "t";
            case "f", "false", "n", "no", "off", "0" -> "f";
            default -> value;
        };
    }

    private static String normalizeTimestamp(String value) {
        try {
            return TIMESTAMP_OUTPUT.format(LocalDateTime.parse(value.trim(), INPUT));
        } catch (DateTimeParseException e) {
            return value;
        }
    }

    /**
     * A value without an offset is taken as session time, as PostgreSQL reads it. The offset is
     * printed like PostgreSQL does: +03, or +05:30 when it has minutes.
     */
    private static String normalizeTimestampTz(String value, PgSessionContext sessionContext) {
        try {
            var parsed = INPUT.parseBest(value.trim(), OffsetDateTime::from, LocalDateTime::from);
            ZonedDateTime inSession = parsed instanceof OffsetDateTime odt
                    ? odt.atZoneSameInstant(sessionContext.getSessionTimeZone())
                    : ((LocalDateTime) parsed).atZone(sessionContext.getSessionTimeZone());
            int offsetSeconds = inSession.getOffset().getTotalSeconds();
            int absMinutes = Math.abs(offsetSeconds) / 60;
            String offset = String.format("%s%02d", offsetSeconds < 0 ? "-" : "+", absMinutes / 60)
                    + (absMinutes % 60 == 0 ? "" : String.format(":%02d", absMinutes % 60));
            return TIMESTAMP_OUTPUT.format(inSession) + offset;
        } catch (DateTimeParseException e) {
            return value;
        }
    }
}
