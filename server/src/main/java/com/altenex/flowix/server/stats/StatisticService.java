/*
 * Counts usage events from an event bus and reports them in batches through a metrics provider.
 * The constructor subscribes every handler, and each handler writes into the current Collectors
 * set held in an atomic reference. sendAndClear swaps in an empty set and reports the old one,
 * while a quit event reports the current set without swapping. Workspace info is sent at once, and
 * its id is kept and stamped onto every later techData batch. Each report is one begin, setData,
 * newEntry, commit sequence, with failures only logged.
 */
package com.altenex.flowix.server.stats;

import com.altenex.flowix.server.Throwing;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.datagen.DataGenOptionsStat;
import com.altenex.flowix.server.events.DataGenOptionsEvent;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.LogStartEvent;
import com.altenex.flowix.server.events.LogStopEvent;
import com.altenex.flowix.server.events.MockInterceptEvent;
import com.altenex.flowix.server.events.MockLoadEvent;
import com.altenex.flowix.server.events.QueryInterceptEvent;
import com.altenex.flowix.server.events.QuitEvent;
import com.altenex.flowix.server.events.SendWorkspaceInfoEvent;
import com.altenex.flowix.server.events.TraceRecordEvent;
import com.altenex.flowix.server.postgresql.Oid;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StatisticService {

    private static final Logger LOGGER = Logger.getLogger(StatisticService.class.getName());

    private final MetricsProvider metricsProvider;
    private final UUID sessionId;

    /**
     * Stays -1 until a SendWorkspaceInfoEvent arrives, so a batch reported before that carries -1.
     */
    private int workspaceId = -1;

    /**
     * Handlers call get() when an event fires, not at subscription, so after a swap new events
     * land in the fresh set.
     */
    private final AtomicReference<Collectors> collectors = new AtomicReference<>(new Collectors());


    public StatisticService(MetricsProvider metricsProvider, UUID sessionId, EventBus eventBus) {
        this.metricsProvider = metricsProvider;
        this.sessionId = sessionId;

        eventBus.subscribe(LogStartEvent.class, e -> collectors.get().logStartCounter.getAndIncrement());
        eventBus.subscribe(LogStopEvent.class, e -> collectors.get().logStopCounter.getAndIncrement());
        eventBus.subscribe(MockInterceptEvent.class, e -> collectors.get().mockInterceptCounter.getAndIncrement());
        eventBus.subscribe(TraceRecordEvent.class, e -> collectors.get().traceRecordCounter.getAndIncrement());
        eventBus.subscribe(MockLoadEvent.class, e -> collectMockRule(e.mockRule()));
        eventBus.subscribe(SendWorkspaceInfoEvent.class, e -> sendWorkspaceInfo(e.workspaceInfo()));
        eventBus.subscribe(QueryInterceptEvent.class, e -> collectors.get().queryInterceptorCollector.add(e.querySize()));
        eventBus.subscribe(DataGenOptionsEvent.class, e -> collectDataGen(e.options()));
        // Sends the live set as it stands; nothing is cleared.
        eventBus.subscribe(QuitEvent.class, Throwing.throwable(e -> sendTechData(collectors.get())));

        LOGGER.finest("Statistic service initialized");
    }

    public void sendAndClear() {
        // An empty set is neither swapped nor sent.
        boolean notEmpty = collectors.get().notEmpty();
        LOGGER.info("collectors have metrics: " + notEmpty);
        if (notEmpty) {
            // getAndSet installs the fresh set and returns the old one in one step; the old one
            // becomes the snapshot reported below.
            Collectors snapshot = collectors.getAndSet(new Collectors());
            sendTechData(snapshot);
        }
    }

    private void sendWorkspaceInfo(WorkspaceInfo w) {
        try {
            LOGGER.finest("Sending workspaceInfo: " + w);
            // Assigned before the transaction starts, so the id is kept even if sending then
            // fails.
            workspaceId = w.id();

            metricsProvider.beginTransaction("analytics", "workspaceInfo");

            metricsProvider.setData("sessionId", sessionId);
            metricsProvider.setData("workspaceId", workspaceId);

            // Map.of throws NullPointerException on a null value, so any null field aborts the
            // send before commit; the catch below logs it.
            metricsProvider.newEntry(
                    StatKey.WORKSPACE_INFO,
                    Map.of("id", w.id(),
                            "ide", w.ide(),
                            "ideVer", w.ideVer(),
                            "os", w.os(),
                            "osVer", w.osVer(),
                            "frontendJavaRuntime", w.javaRuntime(),
                            "locale", w.locale(),
                            "zoneId", w.zoneId(),
                            "pluginVer", w.pluginVer()
                    )
            );

            metricsProvider.commitTransaction();


        } catch (Exception e) {
            // Logged and swallowed, so the event handler returns normally and the commit is
            // skipped.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }


    private void sendTechData(Collectors snapshot) {
        try {
            LOGGER.info("Sending techData: ");

            metricsProvider.beginTransaction("analytics", "techData");

            metricsProvider.setData("sessionId", sessionId);
            metricsProvider.setData("workspaceId", workspaceId);

            // Zero counters produce no entry.
            if (snapshot.logStartCounter.get() > 0)
                metricsProvider.newEntry(StatKey.LOG_START, Map.of("countSTART", snapshot.logStartCounter.get()));

            if (snapshot.logStopCounter.get() > 0)
                metricsProvider.newEntry(StatKey.LOG_STOP, Map.of("countSTOP", snapshot.logStopCounter.get()));

            if (snapshot.mockInterceptCounter.get() > 0)
                metricsProvider.newEntry(StatKey.MOCK_INTERCEPT, Map.of("countMOCKS", snapshot.mockInterceptCounter.get()));

            if (snapshot.traceRecordCounter.get() > 0)
                metricsProvider.newEntry(StatKey.TRACE_RECORD, Map.of("countREC", snapshot.traceRecordCounter.get()));

            // The empty check guards getAsDouble() and get(), which throw on an empty stream.
            // Example: sizes 10, 20, 60 give avgLength 30.0, maxLength 60, minLength 10,
            // countQUERY 3.
            if (!snapshot.queryInterceptorCollector.isEmpty()) {
                Map<String, Object> interceptStats = Map.of(
                        "avgLength", snapshot.queryInterceptorCollector.stream().mapToInt(Integer::valueOf).average().getAsDouble(),
                        "maxLength", snapshot.queryInterceptorCollector.stream().max(Integer::compare).get(),
                        "minLength", snapshot.queryInterceptorCollector.stream().min(Integer::compare).get(),
                        "countQUERY", snapshot.queryInterceptorCollector.size()
                );

                metricsProvider.newEntry(StatKey.QUERY_INTERCEPT, interceptStats);
            }

            // Each collected type becomes its own MOCK_DATATYPE entry, reported by enum name.
            if (!snapshot.mockRuleDataTypesCollector.isEmpty())
                snapshot.mockRuleDataTypesCollector.forEach(t -> metricsProvider.newEntry(StatKey.MOCK_DATATYPE, Map.of("value", t.name())));

            // One MOCK_LOAD entry per rule id; the map key is ignored and only the value map is
            // sent.
            snapshot.mockRuleCollector.forEach((id, value) -> metricsProvider.newEntry(StatKey.MOCK_LOAD, value));

            snapshot.dataGenOptionsCollector.forEach(options -> metricsProvider.newEntry(StatKey.DATA_GEN, options));

            metricsProvider.commitTransaction();

            LOGGER.info("TechData was sent successfully ");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void collectMockRule(MockRule mockRule) {
        // A TreeMap keeps keys sorted and, unlike Map.of, accepts null values such as a missing
        // query type. getCondition must not be null, since its length is read.
        TreeMap<String, Object> valuesMap = new TreeMap<>();
        valuesMap.put("queryType", mockRule.getQueryType());
        valuesMap.put("conditionSize", mockRule.getCondition().length());
        valuesMap.put("transactionState", mockRule.getTransactionState());
        valuesMap.put("state", mockRule.getState().toString());

        if (mockRule.getRows() != null && !mockRule.getRows().isEmpty())
            valuesMap.put("rowCount", mockRule.getRows().size());

        // Field types go straight into the shared collector rather than valuesMap, so they are
        // reported apart from the rule.
        if (mockRule.getFields() != null && !mockRule.getFields().isEmpty())
            mockRule.getFields().forEach(f -> collectors.get().mockRuleDataTypesCollector.add(Oid.fromCode(f.oid())));

        // Only a positive delay is recorded.
        if (mockRule.getDelay() > 0)
            valuesMap.put("delay", mockRule.getDelay());

        // A rule loaded again under the same id replaces its earlier entry, so only its latest
        // state is reported.
        collectors.get().mockRuleCollector.put(mockRule.getId(), valuesMap);
    }


    private void collectDataGen(DataGenOptionsStat options) {
        TreeMap<String, Object> valuesMap = new TreeMap<>();

        valuesMap.put("genType", options.genType());
        // The numeric type code is reported as its Oid name.
        valuesMap.put("dataType", Oid.fromCode(options.dataType()).name());

        // format, min, max and theme must be non-null; empty strings are left out of the entry.
        if (!options.format().isEmpty())
            valuesMap.put("format", options.format());

        if (!options.min().isEmpty())
            valuesMap.put("min", options.min());

        if (!options.max().isEmpty())
            valuesMap.put("max", options.max());

        if (!options.theme().isEmpty())
            valuesMap.put("theme", options.theme());

        collectors.get().dataGenOptionsCollector.add(valuesMap);
    }
}
