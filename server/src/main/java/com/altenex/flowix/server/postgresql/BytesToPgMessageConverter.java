/*
 * Wraps a raw PostgreSQL protocol frame, which includes its 1-byte type and 4-byte length, in a
 * PgMessage and pulls readable text out of selected types. Client Query and Parse frames and
 * server ErrorResponse and NoticeResponse frames get a text body; every other type gets an empty
 * body, which PgMessage.hasBody reports as no body.
 */
package com.altenex.flowix.server.postgresql;

import java.nio.charset.StandardCharsets;

public final class BytesToPgMessageConverter {
    private BytesToPgMessageConverter() {
    }

    /**
     * Client -> Server
     */
    public static PgMessage convertForward(final char messageType, final byte[] bytes) {
        final String body = switch (messageType) {
            case 'Q' -> parseStandardMessage(bytes);
            case 'P' -> parsePMessage(bytes);
            default -> "";
        };
        return new PgMessage((byte) messageType, body, bytes);
    }

    /**
     * Server -> Client
     */
    public static PgMessage convertBackward(final char messageType, final byte[] bytes) {
        final String body = switch (messageType) {
            case 'E', 'N' -> parseStandardMessage(bytes);
            default -> "";
        };
        return new PgMessage((byte) messageType, body, bytes);
    }

    private static String parseStandardMessage(final byte[] bytes) {
        // Skips the 5 header bytes, decodes the rest with the default charset and removes every
        // NUL terminator. In an ErrorResponse, for example, this runs the field values together.
        String ret = new String(bytes, 5, bytes.length - 5);
        ret = ret.replace("\0", "");
        return ret;
    }

    /**
     * A Parse payload is a statement name, then a NUL, then the query text, then a NUL. The query
     * lies between the first and second zero bytes. For an unnamed statement, the payload
     * "\0SELECT 1\0" has its first zero at 0 and its second at 9, which gives "SELECT 1".
     */
    private static String parsePMessage(final byte[] bytes) {
        byte[] payload = new byte[bytes.length - 5];
        // copy all except message type and length
        System.arraycopy(bytes, 5, payload, 0, bytes.length - 5);

        boolean inSqlQuery = false;
        int startIndex = 0;
        int endIndex = 0;

        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == 0 && !inSqlQuery) { // first 0
                inSqlQuery = true;
                startIndex = i + 1;
            } else if (payload[i] == 0 && inSqlQuery) { // second 0
                endIndex = i;
                break;
            }
        }

        byte[] stringBytes = new byte[endIndex - startIndex];
        System.arraycopy(payload, startIndex, stringBytes, 0, stringBytes.length);

        return new String(stringBytes, StandardCharsets.UTF_8);
    }
}
