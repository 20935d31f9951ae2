package com.altenex.flowix.server.postgresql;

import com.altenex.flowix.server.MockRuleService;
import com.altenex.flowix.server.data.CsvRow;
import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.MockField;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.LogStartEvent;
import com.altenex.flowix.server.events.LogStopEvent;
import com.altenex.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Service for automatic recording traffic with PostgreSQL
 *
 * Note: mockRules are accumulated by socketThreadId key in {@code builders} map
 */
public final class PgRecordingService implements IRecordingService {

    private static final Logger LOGGER = Logger.getLogger(PgRecordingService.class.getName());

    /**
     * Running state
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Mock rule service for writing rules to the file system
     */
    private final MockRuleService mockRuleService;

    /**
     * Temporary map for collect rule by socketThreadId
     */
    private final Map<Long, MockRule.MockRuleBuilder> builders;

    /**
     * Current mock file name in yaml format; null while not recording
     */
    private volatile String currentMockFileName;

    private final List<String> includeFilters;

    private final List<String> excludeFilters;

    /**
     * Path for log recording traffic
     */
    private final Path logPath;

    /**
     * Constructor without filters
     *
     * @param mockRuleService mock rule service for writing rules to the file system
     * @param logPath         path for log recording traffic
     * @param eventBus        Event bus for subscription to events
     */
    public PgRecordingService(
        final MockRuleService mockRuleService,
        final Path logPath,
        final EventBus eventBus
    ) {
        this(mockRuleService, Collections.emptyList(), Collections.emptyList(), logPath, eventBus);
    }

    /**
     * Constructor
     *
     * @param mockRuleService mock rule service for writing rules to the file system
     * @param logPath         path for log recording traffic
     * @param eventBus        Event bus for subscription to events
     */
    public PgRecordingService(
        final MockRuleService mockRuleService,
        final List<String> includeFilters,
        final List<String> excludeFilters,
        final Path logPath,
        final EventBus eventBus
    ) {
        this.mockRuleService = mockRuleService;
        this.includeFilters = sanitizeFilters(includeFilters);
        this.excludeFilters = sanitizeFilters(excludeFilters);
        this.logPath = logPath;
        this.builders = new ConcurrentHashMap<>();
        eventBus.subscribe(LogStartEvent.class, e -> start());
        eventBus.subscribe(LogStopEvent.class, e -> stop());
    }

    /**
     * Collect PostgreSQL QUERY by PARSE method message
     *
     * @param text           PostgreSQL QUERY
     * @param socketThreadId current socket thread id
     */
    @Override
    public void queryParse(final String text, final long socketThreadId) {
        final String textUpper = text.toUpperCase();
        final boolean notApplicable = isNotApplicable(textUpper);
        LOGGER.finest(() -> String.format(
            "sql: %s , socketThreadId: %d, notApplicable: %s", text, socketThreadId, notApplicable));
        if (notApplicable) {
            LOGGER.finest(() -> "filters: " + String.join(",", includeFilters));
        }
        if (!running.get() || notApplicable) {
            LOGGER.finest(() -> "return: running: " + running + ", notApplicable: " + notApplicable);
            return;
        }

        builders.put(
            socketThreadId,
            MockRule
                .builder()
                .id(UUID.randomUUID())
                .condition(text.replace("\u0000", ""))
                .rows(new ArrayList<>())
        );
    }

    private boolean isNotApplicable(final String sqlText) {
        final boolean inHardExclusion = Arrays
            .stream(Utils.tracingExcludes())
            .parallel()
            .anyMatch(sqlText::startsWith);
        if (inHardExclusion) {
            return true;
        }
        final boolean inIncludeFilters = !this.includeFilters.isEmpty()
            && this.includeFilters
                .stream()
                .anyMatch(f -> sqlText.contains(f.toUpperCase()));
        if (inIncludeFilters) {
            return false;
        }
        if (!this.includeFilters.isEmpty()) {
            return true;
        }
        final boolean inExcludeFilters = !this.excludeFilters.isEmpty()
            && this.excludeFilters
                .stream()
                .anyMatch(f -> sqlText.contains(f.toUpperCase()));
        return inExcludeFilters;
    }

    private List<String> sanitizeFilters(final List<String> filters) {
        if (filters == null) {
            return Collections.emptyList();
        }
        return filters.stream()
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
    }

    /**
     * Collect PostgreSQL RowDescription message
     *
     * @param fields         array of fields description
     * @param socketThreadId current socket thread id
     */
    @Override
    public void rowDescription(final MockField[] fields, final long socketThreadId) {
        if (!builders.containsKey(socketThreadId)) {
            LOGGER.finest(() -> String.format("socketThreadId: %s not found in mockRules %s", socketThreadId, builders));
            return;
        }
        builders.get(socketThreadId).fields(List.of(fields));
    }

    /**
     * Collect PostgreSQL DataRow message
     *
     * @param dataRow        fields values
     * @param socketThreadId current socket thread id
     */
    @Override
    public void dataRow(final List<String> dataRow, final long socketThreadId) {
        if (!builders.containsKey(socketThreadId)) {
            LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }
        final MockRule mockRule = builders.get(socketThreadId).build();
        mockRule.getRows().add(new CsvRow(dataRow));
        builders.put(socketThreadId, mockRule.toBuilder());
    }

    /**
     * Collect PostgreSQL CommandComplete message
     *
     * @param text           operation status
     * @param socketThreadId current socket thread id
     */
    @Override
    public void commandComplete(final String text, final long socketThreadId) {
        if (!builders.containsKey(socketThreadId)) {
            LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }
        builders.get(socketThreadId).status(text);
    }

    /**
     * Collect PostgreSQL ErrorResponse message
     *
     * @param error          error text and SQL state
     * @param socketThreadId current socket thread id
     */
    @Override
    public void errorResponse(final MockError error, final long socketThreadId) {
        if (!builders.containsKey(socketThreadId)) {
            LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }
        builders.get(socketThreadId).error(error);
    }

    /**
     * After receiving a batch of data from PostgreSQL server, save an accumulated mockRule in yaml format to a file
     *
     * @param state          transactional state
     * @param socketThreadId current socket thread id
     */
    @Override
    public void readyForQuery(final char state, final long socketThreadId) {
        final String mockFileName = currentMockFileName;
        if (!builders.containsKey(socketThreadId) || mockFileName == null) {
            LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }
        final MockRule.MockRuleBuilder builder = builders.get(socketThreadId);
        builder.transactionState(String.valueOf(state));
        final Path logPerSocketDir = logPath.resolve(String.format("connection_%d", socketThreadId));
        LOGGER.finest(() -> String.format("logPerSocketDir: %s, %s", socketThreadId, logPerSocketDir));

        if (!Files.exists(logPerSocketDir)) {
            try {
                Files.createDirectories(logPerSocketDir);
            } catch (IOException e) {
                LOGGER.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }
        final Path file = logPerSocketDir.resolve(String.format("%d_%s", socketThreadId, mockFileName));
        mockRuleService.appendMockRuleToFile(file, builder.build());
        builders.remove(socketThreadId);
    }

    @Override
    public void start() {
        if (!Files.exists(logPath)) {
            try {
                Files.createDirectories(logPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        currentMockFileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        currentMockFileName = currentMockFileName + ".yaml";
        // Set after the file name, so a socket thread that sees running sees the name too.
        running.set(true);
    }

    @Override
    public void stop() {
        running.set(false);
        currentMockFileName = null;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

}
