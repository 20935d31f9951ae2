/*
 * Relays one PostgreSQL wire-protocol connection in each direction. parseAndMockForwardData reads
 * client messages, and parseAndMockBackwardData passes server messages back to the client while
 * collecting session settings and backend key data and feeding recording. Both loops read a
 * five-byte header, then the rest of the message by its declared length, and they share
 * per-connection state through maps keyed by socketThreadId. A Query or Parse is matched against
 * mock rules, and the match is applied at the next Query or Sync, possibly after a delay on the
 * executor that cancel requests can interrupt.
 */
package com.altenex.flowix.server.postgresql;

import com.altenex.flowix.server.IMockRuleService;
import com.altenex.flowix.server.IMockService;
import com.altenex.flowix.server.StringUtils;
import com.altenex.flowix.server.Throwing;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.MockInterceptEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.QueryInterceptEvent;
import com.altenex.flowix.server.events.QuitEvent;
import com.altenex.flowix.server.postgresql.backward.CommandCompleteRecordHandler;
import com.altenex.flowix.server.postgresql.backward.DataRecordHandler;
import com.altenex.flowix.server.postgresql.backward.ReadyForQueryRecordHandler;
import com.altenex.flowix.server.postgresql.backward.RecordHandler;
import com.altenex.flowix.server.postgresql.backward.RowDescriptionRecordHandler;
import com.altenex.flowix.server.postgresql.forward.AutonomousForwardHandler;
import com.altenex.flowix.server.postgresql.forward.DummyForwardHandler;
import com.altenex.flowix.server.postgresql.forward.ExtendedForwardHandler;
import com.altenex.flowix.server.postgresql.forward.ForwardHandler;
import com.altenex.flowix.server.postgresql.forward.SimpleForwardHandler;
import com.altenex.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class PgMockService implements IMockService {

    private static final Logger LOGGER = Logger.getLogger(PgMockService.class.getName());

    IMockRuleService mockRuleService;

    IRecordingService recordingService;

    EventBus eventBus;

    /**
     * When true, startup uses the autonomous stub's key data, Terminate writes a zero byte to the
     * server stream, and a Query or Sync without a mock is answered directly with an error or a
     * command tag.
     */
    boolean autonomousMode;

    /**
     * Runs delayed mock replies. A cancel interrupts the task's thread here.
     */
    ExecutorService executor;

    /**
     * Mock rule found for the latest Query or Parse of each connection, held until that
     * connection's next Query or Sync takes and removes it.
     */
    Map<Long, MockRule> appliedMockRules = new ConcurrentHashMap<>();

    /**
     * Backend key data per connection, from the server's 'K' message or the autonomous stub. It
     * keys delayed tasks and lets a pid be traced back to its connection.
     */
    Map<Long, BackendKeyData> keyDataMap = new ConcurrentHashMap<>();

    /**
     * Pending delayed reply per key data. While an entry exists, another matching query on that
     * connection is answered without delay.
     */
    Map<BackendKeyData, Future<?>> delayed = new ConcurrentHashMap<>();

    /**
     * Session context per connection, created by whichever direction starts first and dropped on
     * Terminate.
     */
    Map<Long, PgSessionContext> sessionContexts = new ConcurrentHashMap<>();

    @Override
    public void parseAndMockForwardData(InputStream input, OutputStream serverOutput, OutputStream clientOutput, long socketThreadId) throws IOException {
        // The header holds the type byte plus the four-byte length. Partial reads fill it until
        // all five bytes are in.
        var header = new byte[5];
        // Offset of the length field in the header: 0 for the untyped startup message and 1 for
        // typed ones. Once set to 1 it is not reset.
        int lengthIdx = 0;
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        int bytesRead;
        // One queue for the whole connection, shared by every ExtendedForwardHandler created
        // below.
        ArrayDeque<PgMessage> shelveList = new ArrayDeque<>();
        var sessionContext = sessionContexts.computeIfAbsent(socketThreadId, ignored -> new PgSessionContext());

        if (autonomousMode) {
            LOGGER.info(() -> "Autonomous mode activated");
        }

        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            // A short read keeps the partial header and asks only for the missing bytes; for
            // example, 3 bytes read leave position 3 with 2 still to read.
            if (bytesRead < bytesToRead) {
                bytesReadPosition += bytesRead;
                bytesToRead -= bytesRead;
                continue;
            }
            bytesReadPosition = 0;
            bytesToRead = 5;
            var messageType = (char) header[0];
            // the startup message has no type byte, its length starts at offset 0
            if (messageType != '\0') {
                lengthIdx = 1;
            }
            // TLS record content types
            var tlsFlow = switch (header[0]) {
                case 0x14, 0x15, 0x16, 0x17, (byte) 0xFF -> true;
                default -> false;
            };
            if (tlsFlow) {
                var message = "TlS was detected. Flowixsql server does not support TLS";
                LOGGER.severe(message);
                eventBus.publish(new NotificationEvent(message, true));
                eventBus.publish(new QuitEvent());
                return;
            }
            int declaredLength = ByteConverter.int4(header, lengthIdx);
            // The length counts itself but not the type byte. It must cover the rest of the
            // five-byte header already read (4 when typed, 5 at startup), and adding lengthIdx
            // must not overflow.
            if (declaredLength < header.length - lengthIdx || declaredLength > Integer.MAX_VALUE - lengthIdx) {
                throw new IOException("Invalid message length: " + declaredLength);
            }
            // Example: a Query with declared length 20 gets a 21-byte array, with 5 header bytes
            // copied and the other 16 read from the stream.
            int messageLength = declaredLength + lengthIdx;
            byte[] dataBytes = new byte[messageLength];
            System.arraycopy(header, 0, dataBytes, 0, 5);
            int toEnd = dataBytes.length - header.length;
            input.readNBytes(dataBytes, 5, toEnd);

            LOGGER.finest(() -> "--> forward data, socketThreadId " + socketThreadId);
            LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));

            if (messageType == '\0') {
                applyStartupParameters(sessionContext, dataBytes);
            }

            // Conversion uses the type before the cancel overrides below, which change only the
            // branch chosen.
            var cmd = BytesToPgMessageConverter.convertForward(messageType, dataBytes);

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(
                        String.format("msg %s (%s) forwarded, msg length: %d, timestamp: %d",
                                messageType, Message.getMessageF(messageType),
                                cmd.bytes().length,
                                System.nanoTime()));
            }

            if (cmd.hasBody() && LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("query text: \n%s", cmd.body().trim()));
            }

            // a 16-byte untyped message is a cancel request
            if (Arrays.equals(Arrays.copyOf(header, 4), new byte[]{0, 0, 0, 16})) {
                messageType = '>';
            }

            // A query calling pg_cancel_backend goes to the ')' branch, so it skips mock lookup
            // and publishes no QueryInterceptEvent.
            if (cmd.hasBody() && cmd.body().contains("pg_cancel_backend(")) {
                messageType = ')';
            }

            // Query and Parse also take the session time zone from the SQL and store any matching
            // mock rule before the handler is built.
            ForwardHandler forwardHandler;
            switch (messageType) {
                case '\0' -> {
                    if (autonomousMode) {
                        // No database sends key data here; delayed queries are kept under the stub's.
                        var keyData = AutonomousForwardHandler.BACKEND_KEY_DATA;
                        keyDataMap.put(socketThreadId, new BackendKeyData(ByteConverter.int4(keyData, 5), ByteConverter.int4(keyData, 9)));
                        forwardHandler = new AutonomousForwardHandler();
                    } else {
                        forwardHandler = new DummyForwardHandler();
                    }
                }
                case 'Q' -> {
                    applySqlSessionSettings(sessionContext, cmd.body());
                    shelveMockRule(socketThreadId, cmd.body());
                    forwardHandler = new SimpleForwardHandler(recordingService, socketThreadId, sessionContext);
                    eventBus.publish(new QueryInterceptEvent(cmd.body().length()));
                }
                // Sync gets the flag true and the other extended messages get false. Sync is also
                // where a mock shelved by an earlier Parse is applied below.
                case 'S' -> forwardHandler = new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, true, sessionContext);
                case 'E', 'D', 'B' -> forwardHandler = new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false, sessionContext);
                case 'P' -> {
                    applySqlSessionSettings(sessionContext, cmd.body());
                    shelveMockRule(socketThreadId, cmd.body());
                    forwardHandler = new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false, sessionContext);
                    eventBus.publish(new QueryInterceptEvent(cmd.body().length()));
                }
                case 'X' -> {
                    // In autonomous mode a zero byte goes to the server stream; the session
                    // context is removed in both modes.
                    if (autonomousMode) {
                        serverOutput.write(0);
                    }
                    sessionContexts.remove(socketThreadId);
                    forwardHandler = new DummyForwardHandler();
                }
                case ')' -> {
                    // Only the first pg_cancel_backend(pid) in the text is used. The pid is looked
                    // up across all connections' key data, and the first match has its delayed
                    // reply cancelled.
                    Pattern pattern = Pattern.compile("pg_cancel_backend\\((\\d+)\\)");
                    Matcher matcher = pattern.matcher(cmd.body());
                    if (matcher.find()) {
                        int pid = Integer.parseInt(matcher.group(1));
                        var keyDataOpt = keyDataMap.values().stream().filter(kd -> kd.pid() == pid).findFirst();
                        LOGGER.finest(() -> "KeyData for cancelling: " + keyDataOpt);
                        keyDataOpt.ifPresent(this::cancelDelayedQuery);
                    }
                    forwardHandler = new DummyForwardHandler();
                }
                case '>' -> {
                    // A cancel request holds the length, a request code, then the process id at
                    // offset 8 and the secret key at 12. This pair is the lookup key into delayed.
                    var bytes = cmd.bytes();
                    BackendKeyData keyData = new BackendKeyData(
                            ByteConverter.int4(bytes, 8),
                            ByteConverter.int4(bytes, 12)
                    );
                    LOGGER.finest(() -> "KeyData for cancelling: " + keyData);
                    cancelDelayedQuery(keyData);
                    forwardHandler = new DummyForwardHandler();
                }
                default -> forwardHandler = new DummyForwardHandler();
            }

            // The shelved mock is taken at each Query or Sync and removed even when absent, so a
            // rule is applied at most once.
            if (StringUtils.charEquals(messageType, 'Q', 'S')) {
                var appliedMockRule = appliedMockRules.get(socketThreadId);
                appliedMockRules.remove(socketThreadId);
                if (appliedMockRule != null) {
                    eventBus.publish(new MockInterceptEvent());
                } else if (autonomousMode) {
                    // Exclusions are matched as substrings of the upper-cased query, and the first
                    // one found is sent as the command tag instead of an error.
                    String exclusion = null;
                    for (String e : Utils.autonomousExclusions()) {
                        if(cmd.body().toUpperCase(Locale.ROOT).contains(e)) {
                            exclusion = e;
                            break;
                        }
                    }
                    if(exclusion == null) {
                        var message = messageType == 'S' ? "mock not found for this query" : String.format("mock not found for this query: %s", cmd.body());
                        forwardHandler.errorResponse("42P01", message, clientOutput);
                    } else {
                        forwardHandler.commandComplete(clientOutput, exclusion);
                    }
                    forwardHandler.readyForQuery(clientOutput, "I");
                    // handle is not called for an unmatched query, because the client already has
                    // its response and ReadyForQuery.
                    continue;
                }
                LOGGER.finest(() -> "Mock rule found: " + appliedMockRule);
                // A delay applies only to a mock with a positive delay and only when no reply is
                // already pending under this connection's key data. Otherwise handle runs at once
                // on the reader thread.
                boolean needDelay = appliedMockRule != null && appliedMockRule.getDelay() > 0 && !delayed.containsKey(keyDataMap.get(socketThreadId));
                if (needDelay) {
                    // Final copies let the lambda capture the command and the handler.
                    var finalCmd = cmd;
                    final var forwardHandler1 = forwardHandler;
                    shelveDelayedQuery(socketThreadId, appliedMockRule, clientOutput,
                            Throwing.throwable(() -> forwardHandler1.handle(serverOutput, clientOutput, appliedMockRule, finalCmd)));
                } else {
                    forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd);
                }
            } else {
                // All other message types are handled without a mock rule.
                forwardHandler.handle(serverOutput, clientOutput, null, cmd);
            }
        }
    }

    /**
     * Stores the rule matched by the trimmed query text for this connection; with no match, an
     * earlier entry stays.
     */
    private void shelveMockRule(long socketThreadId, String body) {
        if (body != null) {
            mockRuleService.findByQuery(body.trim()).ifPresent(mr -> {
                LOGGER.finest(() -> String.format("Saving mock rule: %s for body: %s", mr, StringUtils.crop(body, 50)));
                appliedMockRules.put(socketThreadId, mr);
            });
        }
    }

    /**
     * Interrupts the pending task if one is stored; that task then sends the cancellation error
     * itself. Removing the entry lets a later query be delayed again.
     */
    private void cancelDelayedQuery(BackendKeyData keyData) {
        var future = delayed.get(keyData);
        if (future != null) {
            future.cancel(true);
            delayed.remove(keyData);
            LOGGER.finest("delayed task cancelling... " + future);
        }
    }

    /**
     * Submits a task that waits out the mock's delay and then runs the reply. The future is stored
     * under the connection's key data so cancel requests can reach it.
     */
    private void shelveDelayedQuery(long socketThreadId, MockRule mockRule, OutputStream toClient, Runnable runnable) {

        // AtomicLong gives the lambda a counter it can change.
        var delay = new AtomicLong(mockRule.getDelay());

        var future = executor.submit(Throwing.throwable(() -> {
            try {
                LOGGER.info(() -> "Running delay: " + delay.get() + " ms");
                // sleep in small chunks so cancellation is noticed quickly
                final long CHUNK = 10L;
                // Example: a 25 ms delay sleeps three 10 ms chunks (25, 15, 5, then -5), so the
                // wait is rounded up to the next multiple of 10.
                while (delay.get() > 0) {
                    try {
                        Thread.sleep(CHUNK);
                        delay.set(delay.get() - CHUNK);
                    } catch (InterruptedException e) {
                        LOGGER.finest("Delay was interrupted");
                        DummyForwardHandler forwardHandler = new DummyForwardHandler();
                        forwardHandler.errorResponse("57014", "cancelling statement due to user request", toClient);
                        forwardHandler.readyForQuery(toClient, "I");
                        // Restoring the interrupt flag after the error is sent keeps the
                        // cancellation visible to the executor thread.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                runnable.run();
            } finally {
                // The entry is removed whether the reply ran, failed or was cancelled.
                delayed.remove(keyDataMap.get(socketThreadId));
            }
        }));

        delayed.put(keyDataMap.get(socketThreadId), future);

        LOGGER.finest("task shelved: " + future);
    }

    @Override
    public void parseAndMockBackwardData(InputStream input, OutputStream output, long socketThreadId) throws IOException {
        var header = new byte[5];
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        int bytesRead;
        var sessionContext = sessionContexts.computeIfAbsent(socketThreadId, ignored -> new PgSessionContext());

        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            if (bytesRead < bytesToRead) {
                // a single byte at the start of a header is the server's answer to an SSL request
                if (bytesRead == 1 && bytesReadPosition == 0) {
                    var tlsCheckResult = switch (header[0]) {
                        case 'S' -> "Postgresql server supports SSL";
                        case 'N' -> "Postgresql server does not support SSL";
                        default -> "Unknown command " + header[0];
                    };
                    LOGGER.info(tlsCheckResult);
                    // The SSL answer byte is passed to the client as is, and the next read starts
                    // a fresh header.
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
            var messageType = (char) header[0];
            // Each header here is read as typed, so the length sits at offset 1. The array is the
            // length plus one for the type byte, and Integer.MAX_VALUE is rejected because adding
            // one would overflow.
            int messageLength = ByteConverter.int4(header, 1);
            if (messageLength < header.length - 1 || messageLength == Integer.MAX_VALUE) {
                throw new IOException("Invalid message length: " + messageLength);
            }
            var dataBytes = new byte[messageLength + 1];
            System.arraycopy(header, 0, dataBytes, 0, 5);
            int toEnd = dataBytes.length - 5;
            input.readNBytes(dataBytes, 5, toEnd);

            // Logging only: the first four body bytes are compared with AUTHENTICATION_OK.
            if (Arrays.equals(Arrays.copyOfRange(dataBytes, 5, 9), AUTHENTICATION_OK)) {
                LOGGER.finest("CONNECTED");
                LOGGER.finest("===========");
            }

            // From the server, 'S' is ParameterStatus rather than Sync; client_encoding and
            // TimeZone values go into the shared session context.
            if (messageType == 'S') {
                applyParameterStatus(sessionContext, dataBytes);
            }

            // BackendKeyData holds the process id at offset 5 and the secret key at 9. Storing it
            // lets cancel requests and pg_cancel_backend reach this connection's delayed reply.
            if (messageType == 'K') {
                BackendKeyData keyData = new BackendKeyData(
                        ByteConverter.int4(dataBytes, 5),
                        ByteConverter.int4(dataBytes, 9)
                );
                LOGGER.finest(() -> "New backend key data: " + keyData);
                keyDataMap.put(socketThreadId, keyData);
            }

            LOGGER.finest(() -> "Recording is active: " + recordingService.isRunning());

            // While recording runs, RowDescription, DataRow, CommandComplete and ReadyForQuery
            // messages go to their recording handlers before relay.
            if (recordingService.isRunning()) {
                RecordHandler recordHandler = switch (messageType) {
                    case 'T' -> new RowDescriptionRecordHandler(recordingService);
                    case 'D' -> new DataRecordHandler(recordingService);
                    case 'C' -> new CommandCompleteRecordHandler(recordingService);
                    case 'Z' -> new ReadyForQueryRecordHandler(recordingService);
                    default -> null;
                };
                if (recordHandler != null) {
                    recordHandler.handle(dataBytes, socketThreadId);
                }
            }

            var cmd = BytesToPgMessageConverter.convertBackward(messageType, dataBytes);

            LOGGER.finest(() -> "<-- backward data, socketThreadId: " + socketThreadId);

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(
                        String.format("msg %s (%s) backwarded, msg length: %d",
                                messageType, Message.getMessageB(messageType),
                                dataBytes.length));
            }

            if (cmd.hasBody()) {
                LOGGER.finest(() -> String.format("msg back text: \n%s", cmd.body().trim()));
            }

            LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));
            LOGGER.finest(() -> "------------");
            if(messageType == 'Z') {
                LOGGER.finest(() -> "================");
            }

            // Every server message is relayed unchanged, including those recorded or parsed above.
            output.write(dataBytes, 0, dataBytes.length);
            output.flush();
        }
    }

    /**
     * Parameters missing from the startup message reach the update methods as null.
     */
    private void applyStartupParameters(PgSessionContext sessionContext, byte[] startupBytes) {
        Map<String, String> params = PgSessionParsers.parseStartupParameters(startupBytes);
        sessionContext.updateClientEncoding(params.get("client_encoding"));
        sessionContext.updateSessionTimeZone(params.get("TimeZone"));
    }

    /**
     * Only the time zone is taken from SQL text here; client encoding changes come through
     * ParameterStatus.
     */
    private void applySqlSessionSettings(PgSessionContext sessionContext, String sql) {
        PgSessionParsers.extractSessionTimeZone(sql)
                .ifPresent(sessionContext::updateSessionTimeZone);
    }

    /**
     * Keys are compared ignoring case, and other parameters are ignored.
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

    private static final byte[] AUTHENTICATION_OK = new byte[]{0, 0, 0, 0};
}
