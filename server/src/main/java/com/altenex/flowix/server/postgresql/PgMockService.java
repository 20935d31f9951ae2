/*
 * Relays one connection's PostgreSQL wire protocol in two loops that share the socket thread id.
 * parseAndMockForwardData frames client messages and picks a ForwardHandler for each message type.
 * parseAndMockBackwardData frames server messages, records them and copies them to the client. A
 * Parse or simple Query looks up a mock rule by its text and stores it for the thread, and the
 * next Query or Sync takes it, sometimes behind a delay run on the executor. Delayed replies are
 * stored under the connection's backend cancel key so a cancel can stop them. Both loops share the
 * thread's session context.
 */
package com.altenex.flowix.server.postgresql;

import com.altenex.flowix.server.IMockRuleService;
import com.altenex.flowix.server.IMockService;
import com.altenex.flowix.server.StringUtils;
import com.altenex.flowix.server.Throwing;
import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.data.SqlState;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.MockInterceptEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.QueryInterceptEvent;
import com.altenex.flowix.server.events.QuitEvent;
import com.altenex.flowix.server.postgresql.backward.CommandCompleteRecordHandler;
import com.altenex.flowix.server.postgresql.backward.DataRecordHandler;
import com.altenex.flowix.server.postgresql.backward.ErrorResponseRecordHandler;
import com.altenex.flowix.server.postgresql.backward.ReadyForQueryRecordHandler;
import com.altenex.flowix.server.postgresql.backward.RecordHandler;
import com.altenex.flowix.server.postgresql.backward.RowDescriptionRecordHandler;
import com.altenex.flowix.server.postgresql.forward.AutonomousForwardHandler;
import com.altenex.flowix.server.postgresql.forward.DummyForwardHandler;
import com.altenex.flowix.server.postgresql.forward.ExtendedForwardHandler;
import com.altenex.flowix.server.postgresql.forward.ForwardHandler;
import com.altenex.flowix.server.postgresql.forward.SimpleForwardHandler;
import com.altenex.flowix.server.recording.IRecordingService;
import com.altenex.flowix.server.stats.app.AppStatService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class PgMockService implements IMockService {
    private static final Logger LOGGER = Logger.getLogger(PgMockService.class.getName());
    private final IMockRuleService mockRuleService;
    private final IRecordingService recordingService;
    private final EventBus eventBus;
    private final boolean autonomousMode;
    private final ExecutorService executor; // for delays
    private final AppStatService appStatService; // for stats
    /**
     * Holds the rule matched by the last Parse or simple Query of each socket thread. It is
     * removed when that thread's next Query or Sync is handled, so a rule serves one reply cycle.
     */
    private final Map<Long, MockRule> appliedMockRules = new ConcurrentHashMap<>();
    /**
     * Holds each socket thread's backend cancel key (pid and secret). It comes from the server's
     * 'K' message, or from the autonomous stub at startup.
     */
    private final Map<Long, BackendKeyData> keyDataMap = new ConcurrentHashMap<>();
    /**
     * Holds running delayed replies keyed by cancel key, so a CancelRequest or pg_cancel_backend
     * call can interrupt them. While one is registered, needDelay is false for that key.
     */
    private final Map<BackendKeyData, Future<?>> delayed = new ConcurrentHashMap<>();
    /**
     * Holds client encoding and time zone per socket thread; both loops use the same instance and
     * Terminate removes it.
     */
    private final Map<Long, PgSessionContext> sessionContexts = new ConcurrentHashMap<>();

    /**
     * Reads client messages until the stream ends, rebuilding each full message from a 5-byte
     * header plus its remaining bytes before dispatching it.
     */
    @Override
    public void parseAndMockForwardData(
            InputStream input, OutputStream serverOutput, OutputStream clientOutput, long socketThreadId
    ) throws IOException {
        // The header holds the type byte and the 4-byte length. The untyped first message
        // (startup, SSL or cancel request) instead starts directly with its length.
        byte[] header = new byte[5];
        // This is the offset of the length field in header: 0 for untyped messages, and 1 once a
        // typed message has been seen.
        int lengthIdx = 0;
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        int bytesRead;
        ArrayDeque<PgMessage> shelveList = new ArrayDeque<>();
        final PgSessionContext sessionContext = sessionContexts.computeIfAbsent(socketThreadId, ignored -> new PgSessionContext());
        if (autonomousMode) {
            LOGGER.info(() -> "Autonomous mode activated");
        }
        // loop here until there is no more client messages.
        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            // A short read fills the rest of header on the next pass instead of dispatching a
            // partial header.
            if (bytesRead < bytesToRead) {
                // header not complete yet, keep reading.
                bytesReadPosition += bytesRead;
                bytesToRead -= bytesRead;
                continue;
            }
            bytesReadPosition = 0;
            bytesToRead = 5;
            appStatService.setStartTime(socketThreadId, Instant.now());
            char messageType = (char) header[0];
            // Untyped requests begin with a length whose high byte is 0, so a zero first byte
            // marks them.
            if (messageType != 0) { // startup message does not have magic byte at first position.
                lengthIdx = 1;
            }
            // First bytes 20 to 23 are TLS record content types, which means the client started
            // TLS without negotiating it through this protocol.
            boolean tlsFlow = switch (header[0]) {
                case -1, 20, 21, 22, 23 -> true;
                default -> false;
            };
            if (tlsFlow) {
                String message = "TlS was detected. Flowixsql server does not support TLS";
                LOGGER.severe(message);
                eventBus.publish(new NotificationEvent(message, true));
                eventBus.publish(new QuitEvent());
                return;
            }
            // The length field counts itself but not the type byte, so lengthIdx is added to get
            // the full size. A 'Q' with length 13 gives 14 bytes, and a startup with length 40
            // gives 40.
            int messageLength = ByteConverter.int4(header, lengthIdx) + lengthIdx;
            byte[] dataBytes = readMessage(input, header, messageLength);
            LOGGER.finest(() -> "--> forward data, socketThreadId " + socketThreadId);
            LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));
            // Startup messages carry client_encoding and TimeZone as name and value pairs.
            if (messageType == 0) {
                applyStartupParameters(sessionContext, dataBytes);
            }
            PgMessage cmd = BytesToPgMessageConverter.convertForward(messageType, dataBytes);
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("msg %s (%s) forwarded, msg length: %d, timestamp: %d",
                        messageType, Message.getFrontendMessageName(messageType), cmd.bytes().length, System.nanoTime()));
            }
            if (cmd.hasBody() && LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("query text: \n%s", cmd.body().trim()));
            }
            appStatService.setQuery(socketThreadId, cmd.body().trim());
            // An untyped 16-byte message is a CancelRequest. It is remapped to '>' so it is not
            // treated as a startup message.
            if (Arrays.equals(Arrays.copyOf(header, 4), new byte[]{0, 0, 0, 16})) {
                messageType = '>';
            }
            // Any message whose text calls pg_cancel_backend is routed to the ')' case, whatever
            // its real type.
            if (cmd.hasBody() && cmd.body().contains("pg_cancel_backend(")) {
                messageType = ')';
            }
            ForwardHandler forwardHandler = switch (messageType) {
                case 'Q' -> { // simple query
                    applySqlSessionSettings(sessionContext, cmd.body());
                    shelveMockRule(socketThreadId, cmd.body());
                    yield new SimpleForwardHandler(recordingService, socketThreadId, sessionContext);
                }
                case 'P' -> { // parse message
                    applySqlSessionSettings(sessionContext, cmd.body());
                    shelveMockRule(socketThreadId, cmd.body());
                    // shelveList lives for the whole connection loop, so every
                    // ExtendedForwardHandler of one Parse, Bind, Describe, Execute and Sync
                    // sequence shares it.
                    ForwardHandler extendedHandler = new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false, sessionContext);
                    eventBus.publish(new QueryInterceptEvent(cmd.body().length()));
                    yield extendedHandler;
                }
                case 'B', 'D', 'E' ->
                        new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false, sessionContext);
                case 'S' -> // sync
                        new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, true, sessionContext);
                case ')' -> {
                    // Only the first numeric pid in the text is used. A pid not found among known
                    // cancel keys cancels nothing.
                    Pattern pattern = Pattern.compile("pg_cancel_backend\\((\\d+)\\)");
                    Matcher matcher = pattern.matcher(cmd.body());
                    if (matcher.find()) {
                        int pid = Integer.parseInt(matcher.group(1));
                        Optional<BackendKeyData> keyDataOpt = keyDataMap.values().stream()
                                .filter(kd -> kd.pid() == pid).findFirst();
                        LOGGER.finest(() -> "KeyData for cancelling: " + keyDataOpt);
                        keyDataOpt.ifPresent(this::cancelDelayedQuery);
                    }
                    yield new DummyForwardHandler();
                }
                case '>' -> {
                    byte[] bytes = cmd.bytes();
                    // In a CancelRequest the pid is at offset 8 and the secret key at 12, after
                    // the length and request code.
                    BackendKeyData keyData = new BackendKeyData(ByteConverter.int4(bytes, 8), ByteConverter.int4(bytes, 12));
                    LOGGER.finest(() -> "KeyData for cancelling: " + keyData);
                    cancelDelayedQuery(keyData);
                    yield new DummyForwardHandler();
                }
                case '\0' -> { // startup
                    if (autonomousMode) {
                        // No database sends key data here; delayed queries are kept under the stub's.
                        byte[] keyData = AutonomousForwardHandler.BACKEND_KEY_DATA;
                        // Offsets 5 and 9 skip the 'K' type byte and length, matching the layout
                        // read from a real 'K' message.
                        keyDataMap.put(socketThreadId, new BackendKeyData(ByteConverter.int4(keyData, 5), ByteConverter.int4(keyData, 9)));
                        yield new AutonomousForwardHandler();
                    }
                    yield new DummyForwardHandler();
                }
                case 'X' -> { // terminate
                    if (autonomousMode) {
                        serverOutput.write(0);
                    }
                    // The thread's session context is dropped here; the backward loop's
                    // computeIfAbsent recreates one if more messages arrive.
                    sessionContexts.remove(socketThreadId);
                    yield new DummyForwardHandler();
                }
                default -> new DummyForwardHandler();
            };
            if (messageType == 'Q') {
                eventBus.publish(new QueryInterceptEvent(cmd.body().length()));
            }
            // A Query or Sync is where a reply is due, so the rule stored by the preceding Query
            // or Parse is taken and removed here.
            if (StringUtils.charEquals(messageType, 'Q', 'S')) {
                MockRule appliedMockRule = appliedMockRules.get(socketThreadId);
                appliedMockRules.remove(socketThreadId);
                if (appliedMockRule != null) {
                    eventBus.publish(new MockInterceptEvent());
                    appStatService.setMock(socketThreadId, appliedMockRule.getId());
                } else if (autonomousMode) {
                    String exclusion = null;
                    for (String e : Utils.autonomousExclusions()) {
                        if (cmd.body().toUpperCase(Locale.ROOT).contains(e)) {
                            exclusion = e;
                            break;
                        }
                    }
                    if (exclusion == null) {
                        String message = messageType == 'S'? "mock not found for this query":
                                String.format("mock not found for this query: %s", cmd.body());
                        forwardHandler.errorResponse(
                                new MockError(message, SqlState.UNDEFINED_TABLE), clientOutput);
                    } else {
                        forwardHandler.commandComplete(clientOutput, exclusion);
                    }
                    forwardHandler.readyForQuery(clientOutput, "I");
                    continue;
                }
                LOGGER.finest(() -> "Mock rule found: " + appliedMockRule);
                // Delay applies only when the rule asks for more than 0 ms and no delayed task is
                // already registered under this thread's cancel key; otherwise the reply is sent
                // immediately.
                boolean needDelay = appliedMockRule != null && appliedMockRule.getDelay() > 0
                        && !delayed.containsKey(keyDataMap.get(socketThreadId));
                if (needDelay) {
                    shelveDelayedQuery(socketThreadId, appliedMockRule, clientOutput, Throwing.throwable(() ->
                            forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd)));
                } else {
                    forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd);
                }
                if (appliedMockRule != null) {
                    // A rule without fields or rows counts as 0, so missing lists do not break the
                    // stats.
                    int columns = appliedMockRule.getFields() == null ? 0 : appliedMockRule.getFields().size();
                    int rows = appliedMockRule.getRows() == null ? 0 : appliedMockRule.getRows().size();
                    appStatService.incrementColumn(socketThreadId, columns);
                    appStatService.incrementRow(socketThreadId, rows);
                    appStatService.setEndTime(socketThreadId, Instant.now());
                }
            }
            else {
                // Messages other than Query and Sync are handled with no rule.
                forwardHandler.handle(serverOutput, clientOutput, null, cmd);
            }
        }
    }

    /**
     * A matching rule replaces any earlier stored rule for the thread. No match, or a null body,
     * leaves the map unchanged.
     */
    private void shelveMockRule(long socketThreadId, String body) {
        if (body != null) {
            mockRuleService.findByQuery(body.trim())
                .ifPresent(mr -> {
                    LOGGER.finest(() -> String.format("Saving mock rule: %s for body: %s",
                            mr, StringUtils.crop(body, 50)));
                    appliedMockRules.put(socketThreadId, mr);
                });
        }
    }

    /**
     * cancel(true) interrupts the sleeping delay task, whose interrupt branch sends the
     * query-canceled error to the client.
     */
    private void cancelDelayedQuery(BackendKeyData keyData) {
        Future<?> future = delayed.get(keyData);
        if (future != null) {
            future.cancel(true);
            delayed.remove(keyData);
            LOGGER.finest("delayed task cancelling... " + future);
        }
    }

    /**
     * The delay is counted down in 10 ms sleeps so an interrupt is noticed between chunks. A delay
     * of 25 ms goes 25, 15, 5, -5, so about 30 ms pass before the reply is sent.
     */
    private void shelveDelayedQuery(long socketThreadId, MockRule mockRule, OutputStream toClient, Runnable runnable) {
        AtomicLong delay = new AtomicLong(mockRule.getDelay());
        Future<?> future = executor.submit(Throwing.throwable(() -> {
            try {
                LOGGER.info(() -> "Running delay: " + delay.get() + " ms");
                long chunk = 10L;
                while (delay.get() > 0) {
                    try {
                        Thread.sleep(chunk);
                        delay.set(delay.get() - chunk);
                    } catch (InterruptedException e) {
                        LOGGER.finest("Delay was interrupted");
                        DummyForwardHandler forwardHandler = new DummyForwardHandler();
                        forwardHandler.errorResponse(new MockError("cancelling statement due to user request",
                                SqlState.QUERY_CANCELED), toClient);
                        forwardHandler.readyForQuery(toClient, "I");
                        // The interrupt flag is restored and runnable is skipped, so the canceled
                        // query never gets its mock reply.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                runnable.run();
            } finally {
                // Whether the task finished or was canceled, its entry is removed, keyed by the
                // thread's current cancel key.
                delayed.remove(keyDataMap.get(socketThreadId));
            }
        }));
        // The future is stored under the thread's cancel key so cancelDelayedQuery and needDelay
        // can find it.
        delayed.put(keyDataMap.get(socketThreadId), future);
        LOGGER.finest("task shelved: " + future);
    }

    /**
     * Reads server messages until the stream ends, updating key data, stats, session settings and
     * recording, then copies each message unchanged to the client.
     */
    @Override
    public void parseAndMockBackwardData(InputStream input, OutputStream output, long socketThreadId) throws IOException {
        byte[] header = new byte[5];
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        final PgSessionContext sessionContext = sessionContexts.computeIfAbsent(socketThreadId, ignored -> new PgSessionContext());
        int bytesRead;
        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            if (bytesRead < bytesToRead) {
                // A lone first byte is the server's one-byte reply to an SSLRequest ('S' or 'N').
                // It is passed straight to the client because no length follows it.
                if (bytesRead == 1 && bytesReadPosition == 0) {
                    String tlsCheckResult = switch (header[0]) {
                        case 'S' -> "Postgresql server supports SSL";
                        case 'N' -> "Postgresql server does not support SSL";
                        default -> "Unknown command " + header[0];
                    };
                    LOGGER.info(tlsCheckResult);
                    output.write(header, 0, bytesRead);
                    output.flush();
                    continue;
                }
                bytesReadPosition += bytesRead;
                bytesToRead -= bytesRead;
                continue;
            }
            bytesReadPosition = 0;
            bytesToRead = 5;
            char messageType = (char) header[0];
            int messageLength = ByteConverter.int4(header, 1);
            // Server messages are always typed, so one is added for the type byte before the
            // length field.
            byte[] dataBytes = readMessage(input, header, messageLength + 1);
            // This only logs. It compares the four bytes after the header with zeros whatever the
            // message type.
            if (Arrays.equals(Arrays.copyOfRange(dataBytes, 5, 9), AUTHENTICATION_OK)) {
                LOGGER.finest("CONNECTED");
                LOGGER.finest("===========");
            }
            // handle special server backward message
            switch (messageType) {
                case 'K' -> {
                    // The pid is at offset 5 and the secret key at 9, right after the type byte
                    // and length.
                    BackendKeyData keyData = new BackendKeyData(
                            ByteConverter.int4(dataBytes, 5), ByteConverter.int4(dataBytes, 9));
                    LOGGER.finest(() -> "New backend key data: " + keyData);
                    keyDataMap.put(socketThreadId, keyData);
                }
                // A RowDescription's 2-byte field count follows the header at offset 5.
                case 'T' -> appStatService.incrementColumn(socketThreadId,
                        ByteConverter.int2(dataBytes, 5));
                case 'D' -> appStatService.incrementRow(socketThreadId);
                // A ParameterStatus message from the server overrides the client encoding or time
                // zone chosen at startup.
                case 'S' -> applyParameterStatus(sessionContext, dataBytes);
            }
            LOGGER.finest(() -> "Recording is active: " + recordingService.isRunning());
            if (recordingService.isRunning()) {
                RecordHandler recordHandler = switch (messageType) {
                    case 'D' -> new DataRecordHandler(recordingService);
                    case 'C' -> new CommandCompleteRecordHandler(recordingService);
                    case 'T' -> new RowDescriptionRecordHandler(recordingService);
                    case 'Z' -> new ReadyForQueryRecordHandler(recordingService);
                    case 'E' -> new ErrorResponseRecordHandler(recordingService);
                    default -> null;
                };
                if (recordHandler != null) {
                    recordHandler.handle(dataBytes, socketThreadId);
                }
            }
            PgMessage cmd = BytesToPgMessageConverter.convertBackward(messageType, dataBytes);
            LOGGER.finest(() -> "<-- backward data, socketThreadId: " + socketThreadId);
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("msg %s (%s) backwarded, msg length: %d", messageType, Message.getBackendMessageName(messageType), dataBytes.length));
            }
            if (cmd.hasBody()) {
                LOGGER.finest(() -> String.format("msg back text: \n%s", cmd.body().trim()));
            }
            LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));
            LOGGER.finest(() -> "------------");
            // ReadyForQuery ends the query cycle, so the end time is stamped here.
            if (messageType == 'Z') { // metric
                LOGGER.finest(() -> "================");
                appStatService.setEndTime(socketThreadId, Instant.now());
            }
            output.write(dataBytes, 0, dataBytes.length);
            output.flush();
        }
    }

    /**
     * Returns header followed by the rest of the message, totalLength bytes in all. With a total
     * of 14, nine more bytes are read. A total below 5 or an early end of stream throws.
     */
    private static byte[] readMessage(InputStream input, byte[] header, int totalLength) throws IOException {
        if (totalLength < header.length) {
            throw new IOException("Invalid message length: " + totalLength);
        }
        int toEnd = totalLength - header.length;
        byte[] body = input.readNBytes(toEnd);
        if (body.length < toEnd) {
            throw new EOFException("Unexpected end of stream while reading message");
        }
        byte[] dataBytes = Arrays.copyOf(header, totalLength);
        System.arraycopy(body, 0, dataBytes, header.length, body.length);
        return dataBytes;
    }

    /**
     * A parameter missing from the startup message is passed on as null.
     */
    private void applyStartupParameters(PgSessionContext sessionContext, byte[] startupBytes) {
        Map<String, String> params = PgSessionParsers.parseStartupParameters(startupBytes);
        sessionContext.updateClientEncoding(params.get("client_encoding"));
        sessionContext.updateSessionTimeZone(params.get("TimeZone"));
    }

    private void applySqlSessionSettings(PgSessionContext sessionContext, String sql) {
        PgSessionParsers.extractSessionTimeZone(sql).ifPresent(sessionContext::updateSessionTimeZone);
    }

    /**
     * Only client_encoding and TimeZone are applied, compared ignoring case; other parameters are
     * ignored.
     */
    private void applyParameterStatus(PgSessionContext sessionContext, byte[] messageBytes) {
        PgSessionParsers.parseParameterStatus(messageBytes).ifPresent(status -> {
            if ("client_encoding".equalsIgnoreCase(status.key())) {
                sessionContext.updateClientEncoding(status.value());
            } else if ("TimeZone".equalsIgnoreCase(status.key())) {
                sessionContext.updateSessionTimeZone(status.value());
            }
        });
    }

    /**
     * These are the four zero bytes compared against bytes 5 to 8 of a server message.
     */
    private static final byte[] AUTHENTICATION_OK = new byte[]{0, 0, 0, 0};
}
