package com.altenex.flowix.server.postgresql;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads session settings (client encoding, time zone) from the startup message, SQL text and
 * ParameterStatus messages.
 */
final class PgSessionParsers {

    /**
     * SET [SESSION] TIME ZONE 'zone' or SET [SESSION] TimeZone {=|TO} 'zone'. SET LOCAL lasts only
     * for the transaction and is not taken.
     */
    private static final Pattern SET_TIME_ZONE = Pattern.compile(
            "^\\s*SET\\s+(?:SESSION\\s+)?(?:TIME\\s+ZONE|TIMEZONE\\s*(?:=|TO))\\s*'?([^'\\s;]+)'?",
            Pattern.CASE_INSENSITIVE);

    private static final int PROTOCOL_3 = 3;

    private PgSessionParsers() {
    }

    record ParameterStatus(String key, String value) {
    }

    /**
     * The startup message without a type byte: length, protocol version, then NUL-terminated
     * name/value pairs ending with an empty name. SSL, GSS and cancel requests give an empty map.
     */
    static Map<String, String> parseStartupParameters(byte[] bytes) {
        Map<String, String> params = new HashMap<>();
        if (bytes.length < 8 || ByteConverter.int4(bytes, 4) >>> 16 != PROTOCOL_3) {
            return params;
        }
        int position = 8;
        while (position < bytes.length && bytes[position] != 0) {
            int keyEnd = indexOfZero(bytes, position);
            int valueEnd = indexOfZero(bytes, keyEnd + 1);
            if (valueEnd >= bytes.length) {
                break;
            }
            params.put(new String(bytes, position, keyEnd - position, StandardCharsets.UTF_8),
                    new String(bytes, keyEnd + 1, valueEnd - keyEnd - 1, StandardCharsets.UTF_8));
            position = valueEnd + 1;
        }
        return params;
    }

    static Optional<String> extractSessionTimeZone(String sql) {
        if (sql == null) {
            return Optional.empty();
        }
        Matcher matcher = SET_TIME_ZONE.matcher(sql);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    /**
     * A backend ParameterStatus message: 'S', length, name and value, each NUL-terminated.
     */
    static Optional<ParameterStatus> parseParameterStatus(byte[] bytes) {
        int keyEnd = indexOfZero(bytes, 5);
        int valueEnd = indexOfZero(bytes, keyEnd + 1);
        if (valueEnd >= bytes.length) {
            return Optional.empty();
        }
        return Optional.of(new ParameterStatus(
                new String(bytes, 5, keyEnd - 5, StandardCharsets.UTF_8),
                new String(bytes, keyEnd + 1, valueEnd - keyEnd - 1, StandardCharsets.UTF_8)));
    }

    private static int indexOfZero(byte[] bytes, int from) {
        int i = from;
        while (i < bytes.length && bytes[i] != 0) {
            i++;
        }
        return i;
    }
}
