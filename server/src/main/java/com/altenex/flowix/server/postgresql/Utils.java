package com.altenex.flowix.server.postgresql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.function.Supplier;

public final class Utils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Command tags answered with CommandComplete in autonomous mode. A query is matched by the
     * first tag it contains, so longer tags holding a shorter one come first (RESET before SET).
     */
    private static final String[] AUTONOMOUS_EXCLUSIONS = {
        "START TRANSACTION", "BEGIN", "COMMIT", "ROLLBACK", "RELEASE", "SAVEPOINT",
        "RESET", "SET", "DISCARD ALL", "DEALLOCATE"
    };

    /**
     * Upper-case beginnings of session and transaction commands that are never traced.
     */
    private static final String[] TRACING_EXCLUDES = {
        "SET", "SHOW", "RESET", "BEGIN", "START TRANSACTION", "COMMIT", "ROLLBACK",
        "SAVEPOINT", "RELEASE", "DISCARD", "DEALLOCATE"
    };

    private Utils() {
    }

    /**
     * One line of JSON: the management protocol sends one message per line.
     */
    public static String asJson(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public static String[] autonomousExclusions() {
        return AUTONOMOUS_EXCLUSIONS.clone();
    }

    public static String[] tracingExcludes() {
        return TRACING_EXCLUDES.clone();
    }

    public static void errorOnUnsupportedOid(Oid oid, Oid... supported) {
        if (Arrays.stream(supported).noneMatch(s -> s == oid)) {
            throw errorForUnsupportedOid(oid).get();
        }
    }

    public static Supplier<IllegalArgumentException> errorForUnsupportedOid(Oid oid) {
        return () -> new IllegalArgumentException("Unsupported type: " + oid);
    }
}
