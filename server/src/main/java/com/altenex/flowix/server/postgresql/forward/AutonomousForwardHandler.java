/*
 * Answers a client's connection start on its own, with no real server involved. An incoming
 * message equal to SSL_REQUEST gets the single SSL_DISCARD byte; any other message is treated as
 * the startup message and gets an authentication-success reply, a run of parameter status
 * messages, backend key data and a ready-for-query with status "I". Values for user, application
 * name, client encoding and time zone come from the startup message, with fixed defaults, while
 * the rest are written from the constant byte arrays as they stand.
 */
package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class AutonomousForwardHandler extends BaseForwardHandler {

    private static final Logger LOGGER = Logger.getLogger(AutonomousForwardHandler.class.getName());

    /* Messages constants */
    public static final byte[] SSL_REQUEST = {
        0, 0, 0, 8,
        4, -46, 22, 47
    };
    /**
     * The incoming message must equal SSL_REQUEST byte for byte for handle to send this single
     * byte.
     */
    public static final byte SSL_DISCARD = 78;
    public static final byte[] AUTHENTICATION_SUCCESS = {
        82, 0, 0, 0, 8, 0, 0, 0, 0
    };
    /**
     * APPLICATION_NAME, CLIENT_ENCODING, SESSION_AUTHORIZATION and TIMEZONE are only prefixes:
     * concatArrays appends the value and a NUL and rewrites their four length bytes, so the length
     * they carry here is replaced.
     */
    public static final byte[] APPLICATION_NAME = {
        83, 0, 0, 0, 26,
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 95, 110, 97, 109, 101, 0
    };
    public static final byte[] CLIENT_ENCODING = {
        83, 0, 0, 0, 25,
            99, 108, 105, 101, 110, 116, 95, 101, 110, 99, 111, 100, 105, 110, 103, 0
    };
    /**
     * This and the other complete constants below are written to the client unchanged, so their
     * length bytes must already match their contents.
     */
    public static final byte[] DATE_STYLE = {
        83, 0, 0, 0, 23,
            68, 97, 116, 101, 83, 116, 121, 108, 101, 0,
            73, 83, 79, 44, 32, 77, 68, 89, 0
    };
    public static final byte[] DEFAULT_TRANSACTION_READ_ONLY = {
        83, 0, 0, 0, 38,
            100, 101, 102, 97, 117, 108, 116, 95, 116, 114, 97, 110, 115, 97, 99, 116,
            105, 111, 110, 95, 114, 101, 97, 100, 95, 111, 110, 108, 121, 0,
            111, 102, 102, 0
    };
    public static final byte[] IN_HOT_STANDBY = {
        83, 0, 0, 0, 23,
            105, 110, 95, 104, 111, 116, 95, 115, 116, 97,
            110, 100, 98, 121, 0, 111, 102, 102, 0
    };
    public static final byte[] INTEGER_DATETIMES = {
        83, 0, 0, 0, 25,
            105, 110, 116, 101, 103, 101, 114, 95, 100, 97, 116, 101, 116, 105, 109, 101, 115, 0, 111, 110, 0
    };
    public static final byte[] INTERVAL_STYLE = {
        83, 0, 0, 0, 27,
            73, 110, 116, 101, 114, 118, 97, 108, 83, 116, 121,
            108, 101, 0, 112, 111, 115, 116, 103, 114, 101, 115, 0
    };
    public static final byte[] IS_SUPERUSER_ON = {
        83, 0, 0, 0, 20,
            105, 115, 95, 115, 117, 112, 101,
            114, 117, 115, 101, 114, 0, 111, 110, 0
    };
    public static final byte[] SERVER_ENCODING = {
        83, 0, 0, 0, 25,
            115, 101, 114, 118, 101, 114, 95, 101, 110, 99, 111, 100, 105, 110, 103, 0,
            85, 84, 70, 56, 0
    };
    public static final byte[] SERVER_VERSION = {
        83, 0, 0, 0, 52,
            115, 101, 114, 118, 101, 114, 95, 118, 101, 114, 115, 105, 111, 110, 0,
            49, 53, 46, 49, 50, 32, 40, 68, 101, 98, 105, 97, 110, 32, 49, 53, 46, 49, 50,
            45, 49, 46, 112, 103, 100, 103, 49, 50, 48, 43, 49, 41, 0
    };
    public static final byte[] SESSION_AUTHORIZATION = {
        83, 0, 0, 0, 35,
            115, 101, 115, 115, 105, 111, 110, 95, 97, 117, 116, 104, 111, 114,
            105, 122, 97, 116, 105, 111, 110, 0
    };
    public static final byte[] STANDARD_CONFORMING_STRINGS = {
        83, 0, 0, 0, 35,
            115, 116, 97, 110, 100, 97, 114, 100, 95, 99, 111, 110, 102, 111,
            114, 109, 105, 110, 103, 95, 115, 116, 114, 105, 110, 103, 115, 0,
            111, 110, 0
    };
    public static final byte[] TIMEZONE = {
        83, 0, 0, 0, 27,
            84, 105, 109, 101, 90, 111, 110, 101, 0
    };
    /**
     * Sent as is on every connection, so each client receives the same key data.
     */
    public static final byte[] BACKEND_KEY_DATA = {
        75, 0, 0, 0, 12,
            0, 0, 1, -108, -12, 32, 14, -27
    };

    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage message) throws IOException {
        LOGGER.finest("AM: handle");
        // Exact comparison: any message differing in length or content goes down the startup
        // branch.
        if (Arrays.equals(message.bytes(), SSL_REQUEST)) {
            LOGGER.finest("AM: SSL discard");
            clientOutput.write(SSL_DISCARD);
            clientOutput.flush();
        } else {
            // AUTHENTICATION_SUCCESS is written without a flush of its own; it leaves with the
            // flush at the end of parameterStatus.
            clientOutput.write(AUTHENTICATION_SUCCESS);
            LOGGER.finest("AM: Authentication successful");
            parameterStatus(clientOutput, message.bytes());
            clientOutput.write(BACKEND_KEY_DATA);
            LOGGER.finest("AM: Backing key data");
            // Status "I" is passed to the inherited readyForQuery; BACKEND_KEY_DATA and this reply
            // are written after parameterStatus has already flushed.
            readyForQuery(clientOutput, "I");
            LOGGER.finest("AM: ReadyForQuery");
        }
    }

    private void parameterStatus(OutputStream clientOutput, byte[] clientMsg) throws IOException {
        // Skips the first 8 bytes, the length and protocol version of a startup message, then
        // splits the rest on NUL; split drops trailing empty strings, so the closing terminators
        // add no entries.
        var clientArray = new String(clientMsg, 8, clientMsg.length - 8, StandardCharsets.UTF_8)
                .split("\0");
        // Pairs even and odd elements as name and value: "user\0bob\0database\0db\0\0" yields
        // {user=bob, database=db}, an odd leftover element is ignored, and a repeated name makes
        // toMap throw IllegalStateException.
        Map<String, String> map = IntStream.range(0, clientArray.length/2)
                .boxed()
                .collect(
                        Collectors.toMap(
                                i -> clientArray[i*2],
                                i -> clientArray[i*2+1])
                );
        var user = map.getOrDefault("user", "postgres");
        var application = map.getOrDefault("application_name", "psql");
        var encoding = map.getOrDefault("client_encoding", "UTF8");
        var timeZone = map.getOrDefault("TimeZone", "Europe/Moscow");
        // getBytes uses the platform default charset, not the client_encoding value taken from the
        // request.
        var appNameResp = concatArrays(APPLICATION_NAME, application.getBytes());
        var clientEncodingResp = concatArrays(CLIENT_ENCODING, encoding.getBytes());
        var sessionAuthorizationResp = concatArrays(SESSION_AUTHORIZATION, user.getBytes());
        var timezoneResp = concatArrays(TIMEZONE, timeZone.getBytes());
        LOGGER.finest("AM: parameterStatus");
        // The write order below is fixed and mixes built replies with constants; nothing here
        // reaches the client until the single flush at the end.
        clientOutput.write(appNameResp);
        LOGGER.finest("AM: app name");
        clientOutput.write(clientEncodingResp);
        LOGGER.finest("AM: client encoding");
        clientOutput.write(DATE_STYLE);
        LOGGER.finest("AM: date style");
        clientOutput.write(DEFAULT_TRANSACTION_READ_ONLY);
        LOGGER.finest("AM: transaction read only");
        clientOutput.write(IN_HOT_STANDBY);
        LOGGER.finest("AM: in hot standby");
        clientOutput.write(INTEGER_DATETIMES);
        LOGGER.finest("AM: integer datetimes");
        clientOutput.write(INTERVAL_STYLE);
        LOGGER.finest("AM: interval style");
        clientOutput.write(IS_SUPERUSER_ON);
        LOGGER.finest("AM: superuser on");
        clientOutput.write(SERVER_ENCODING);
        LOGGER.finest("AM: server encoding");
        clientOutput.write(SERVER_VERSION);
        LOGGER.finest("AM: server version");
        clientOutput.write(sessionAuthorizationResp);
        LOGGER.finest("AM: session authorization");
        clientOutput.write(STANDARD_CONFORMING_STRINGS);
        LOGGER.finest("AM: standard conforming strings");
        clientOutput.write(timezoneResp);
        LOGGER.finest("AM: timezone");
        clientOutput.flush();
        LOGGER.finest("AM: parameterStatus flushed");
    }

    /**
     * Builds a prefix-plus-value message: a 10-byte prefix and "UTF8" give 15 bytes ending in 0,
     * with length 14 written big-endian into bytes 1 to 4 as 0,0,0,14; arr1 needs at least 5 bytes
     * because those header bytes are overwritten.
     */
    private byte[] concatArrays(byte[] arr1, byte[] arr2) {
        var res = new byte[arr1.length + arr2.length + 1];
        System.arraycopy(arr1, 0, res, 0, arr1.length);
        System.arraycopy(arr2, 0, res, arr1.length, arr2.length);
        res[res.length - 1] = 0;
        // message length (big-endian, excluding the type byte) must match the actual value
        int length = res.length - 1;
        res[1] = (byte) (length >>> 24);
        res[2] = (byte) (length >>> 16);
        res[3] = (byte) (length >>> 8);
        res[4] = (byte) length;
        return res;
    }

}
