/*
 * Plays the PostgreSQL server side of a connection's opening exchange without contacting a real
 * server, writing canned protocol replies to the client stream. Each incoming message is either
 * the exact SSLRequest, which gets a one-byte reply, or is treated as a startup message and
 * answered with authentication success, a run of ParameterStatus messages, backend key data and a
 * ready-for-query signal. Four of the status messages echo values read from the startup message:
 * concatArrays appends each value to a prefix and rewrites its length header. The other status
 * messages are written from the byte constants unchanged.
 */
package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Autonomous handler. A mock server for postgresql traffic
 */
public final class AutonomousForwardHandler extends BaseForwardHandler {

    /**
     * SSLRequest message from client as bytes array
     */
    public static final byte[] SSL_REQUEST = {0,0,0,8, 4,-46,22,47};

    /**
     * Ignore SSL Request byte
     */
    public static final byte SSL_DISCARD = 78;

    /**
     * 52 00 00 00 08 00 00 00 00
     */
    public static final byte[] AUTHENTICATION_SUCCESS = {82, 0, 0, 0, 8, 0, 0, 0, 0};

    /**
     * S\0\0\0\32application_name\0psql\0
     */
    public static final byte[] APPLICATION_NAME = {
        83, 0, 0, 0, 26, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110,
        95, 110, 97, 109, 101, 0
    };

    /**
     * 53 00 00 00 19 63 6c 69 65 6e 74 5f 65 6e 63 6f 64 69 6e 67 00 55 54 46 38 00
     */
    public static final byte[] CLIENT_ENCODING = {83, 0, 0, 0, 25, 99, 108, 105, 101, 110, 116, 95, 101, 110, 99,
        111, 100, 105, 110, 103, 0};

    /**
     * Written verbatim, unlike the prefixes passed to concatArrays, so the length in bytes 1 to 4
     * is never recomputed and must be edited by hand if the content changes.
     */
    public static final byte[] DATE_STYLE = {83, 0, 0, 0, 23, 68, 97, 116, 101, 83, 116, 121, 108, 101,0,73,83,79,44,
        32,77,68,89,0};

    public static final byte[] DEFAULT_TRANSACTION_READ_ONLY = {83,0,0,0,38,100,101,102,97,117,108,116,95,116,114,
        97,110,115,97,99,116,105,111,110,95,114,101,97,100,95,111,110,108,121,0,111,102,102,0};

    /**
     * S\0\0\0\27in_hot_standby\0off\0
     */
    public static final byte[] IN_HOT_STANDBY = {83, 0, 0, 0, 23, 105, 110, 95, 104, 111, 116, 95, 115, 116, 97,
        110, 100, 98, 121, 0, 111, 102, 102, 0};

    /**
     * S\0\0\0\31integer_datetimes\0on\0
     */
    public static final byte[] INTEGER_DATETIMES = {83, 0, 0, 0, 25, 105, 110, 116, 101, 103, 101, 114, 95, 100, 97,
        116, 101, 116, 105, 109, 101, 115, 0, 111, 110, 0};

    /**
     * S\0\0\0\33IntervalStyle\0postgres\0
     */
    public static final byte[] INTERVAL_STYLE = {83, 0, 0, 0, 27, 73, 110, 116, 101, 114, 118, 97, 108, 83, 116, 121, 108, 101,
        0, 112, 111, 115, 116, 103, 114, 101, 115, 0};

    /**
     * S\0\0\0\24is_superuser\0on\0
     */
    public static final byte[] IS_SUPERUSER_ON = {83, 0, 0, 0, 20, 105, 115, 95, 115, 117, 112, 101, 114, 117, 115,
        101, 114, 0, 111, 110, 0};

    /**
     * S\0\0\0\31server_encoding\0UTF8\0
     */
    public static final byte[] SERVER_ENCODING = {83, 0, 0, 0, 25, 115, 101, 114, 118, 101, 114, 95, 101, 110, 99, 111, 100,
        105, 110, 103, 0, 85, 84, 70, 56, 0};

    /**
     * S\0\0\0\64server_version\0
     * 15.12 (Debian 15.12-1.pgdg120+1)\0
     */
    public static final byte[] SERVER_VERSION = {
        83, 0, 0, 0, 52, 115, 101, 114, 118, 101, 114, 95, 118, 101, 114, 115, 105, 111, 110, 0, 49, 53,
        46, 49, 50, 32, 40, 68, 101, 98, 105, 97, 110, 32, 49, 53, 46, 49, 50, 45, 49, 46, 112, 103, 100,
        103, 49, 50, 48, 43, 49, 41, 0
    };

    /**
     * S\0\0\0#session_authorization\0postgres\0
     */
    public static final byte[] SESSION_AUTHORIZATION = {83, 0, 0, 0, 35, 115, 101, 115, 115, 105, 111, 110,
        95, 97, 117, 116, 104, 111, 114, 105, 122, 97, 116, 105, 111, 110, 0};

    /**
     * S\0\0\0#standard_conforming_strings\0on\0
     */
    public static final byte[] STANDARD_CONFORMING_STRINGS = {83, 0, 0, 0, 35, 115, 116, 97, 110, 100, 97, 114,
        100, 95, 99, 111, 110, 102, 111, 114, 109, 105, 110, 103, 95, 115, 116, 114, 105, 110, 103, 115, 0, 111,
        110, 0};

    /**
     * S\0\0\0\33TimeZone\0Europe/Moscow\0
     */
    public static final byte[] TIMEZONE = {83, 0, 0, 0, 27, 84, 105, 109, 101, 90, 111, 110, 101, 0};

    /**
     * K\0\0\0\14 followed by the process id and the secret key
     */
    public static final byte[] BACKEND_KEY_DATA = {75,0,0,0,12,0,0,1,-108,-12,32,14,-27};

    /**
     * The whole byte array is compared, so a message that differs from SSL_REQUEST in any byte
     * takes the startup branch.
     */
    @Override
    public void handle(
        final OutputStream serverOutput,
        final OutputStream clientOutput,
        final MockRule appliedMockRule,
        final PgMessage cmd) throws IOException {

        if (Arrays.equals(cmd.bytes(), SSL_REQUEST)) {
            // Flushed at once because the client waits for this single byte before sending its
            // startup message; left in a buffer, it would stall the handshake.
            clientOutput.write(SSL_DISCARD);
            clientOutput.flush();
        } else {
            // These replies follow the protocol's startup order (authentication result, parameter
            // statuses, backend key data, then ready-for-query), and clients read them in that
            // order.
            clientOutput.write(AUTHENTICATION_SUCCESS);
            parameterStatus(clientOutput, cmd.bytes());
            clientOutput.write(BACKEND_KEY_DATA);
            this.readyForQuery(clientOutput,"I");
        }
    }

    private void parameterStatus(final OutputStream clientOutput, final byte[] clientMsg) throws IOException {
        // Skips the 8-byte header (length and protocol version) and splits the key/value pairs on
        // NUL. split drops trailing empty strings, so the closing terminator adds no element: a
        // payload of user NUL bob NUL database NUL db NUL NUL gives [user, bob, database, db]. A
        // message shorter than 8 bytes makes the String constructor throw.
        final String[] clientArray = new String(clientMsg, 8, clientMsg.length - 8, StandardCharsets.UTF_8).split("\0");
        // Pairs element 2i with 2i+1, so the example gives {user=bob, database=db}. With an odd
        // count, the integer division drops the last lone key. A key that appears twice makes
        // toMap throw IllegalStateException.
        final Map<String, String> map = IntStream.range(0, clientArray.length / 2)
            .boxed()
            .collect(Collectors.toMap( i -> clientArray[i * 2], i -> clientArray[i * 2 + 1]));
        // Keys missing from the startup message fall back to fixed defaults, so each echoed
        // message always carries a value.
        final String user = map.getOrDefault("user", "postgres");
        final String application = map.getOrDefault("application_name", "psql");
        final String encoding = map.getOrDefault("client_encoding", "UTF8");
        final String timeZone = map.getOrDefault("TimeZone", "Europe/Moscow");

        // getBytes() uses the JVM default charset rather than the client's encoding, so the bytes
        // sent for non-ASCII values depend on the platform.
        final byte[] appNameResp = concatArrays(APPLICATION_NAME, application.getBytes());
        final byte[] clientEncodingResp = concatArrays(CLIENT_ENCODING, encoding.getBytes());
        final byte[] sessionAuthorizationResp = concatArrays(SESSION_AUTHORIZATION, user.getBytes());
        final byte[] timezoneResp = concatArrays(TIMEZONE, timeZone.getBytes());
        clientOutput.write(appNameResp);
        clientOutput.write(clientEncodingResp);
        clientOutput.write(DATE_STYLE);
        clientOutput.write(DEFAULT_TRANSACTION_READ_ONLY);
        clientOutput.write(IN_HOT_STANDBY);
        clientOutput.write(INTEGER_DATETIMES);
        clientOutput.write(INTERVAL_STYLE);
        clientOutput.write(IS_SUPERUSER_ON);
        clientOutput.write(SERVER_ENCODING);
        clientOutput.write(SERVER_VERSION);
        clientOutput.write(sessionAuthorizationResp);
        clientOutput.write(STANDARD_CONFORMING_STRINGS);
        clientOutput.write(timezoneResp);
        // One flush covers all thirteen status messages. The key data and ready-for-query that
        // handle writes afterwards are not part of it.
        clientOutput.flush();
    }

    /**
     * Turns a fixed prefix into a complete message by appending the value and a NUL terminator.
     * The prefix must start with a type byte and four length bytes. Those length bytes are
     * overwritten, so whatever length the prefix stores is ignored.
     */
    private byte[] concatArrays(final byte[] first, final byte[] second) {
        byte[] result = new byte[first.length + second.length + 1];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        result[result.length - 1] = 0;
        // message length (big-endian, without the type byte) must match the appended value
        final int messageLength = result.length - 1;
        result[1] = (byte) (messageLength >>> 24);
        result[2] = (byte) (messageLength >>> 16);
        result[3] = (byte) (messageLength >>> 8);
        result[4] = (byte) messageLength;
        return result;
    }

}
