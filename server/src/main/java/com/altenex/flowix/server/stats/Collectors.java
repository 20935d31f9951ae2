/*
 * Every field is an atomic counter or a concurrent collection, so handlers and the reader can add
 * and read without an outside lock.
 */
package com.altenex.flowix.server.stats;

import com.altenex.flowix.server.postgresql.Oid;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counts gathered between two sends; written from event handlers, read by the sender.
 */
final class Collectors {

    final AtomicInteger logStartCounter = new AtomicInteger();
    final AtomicInteger logStopCounter = new AtomicInteger();
    final AtomicInteger mockInterceptCounter = new AtomicInteger();
    final AtomicInteger traceRecordCounter = new AtomicInteger();
    /** One query size per intercepted query. */
    final Queue<Integer> queryInterceptorCollector = new ConcurrentLinkedQueue<>();
    /** The distinct column types of the loaded mocks. */
    final Set<Oid> mockRuleDataTypesCollector = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by rule id, so a map put again for the same rule replaces the earlier one.
     */
    final Map<UUID, Map<String, Object>> mockRuleCollector = new ConcurrentHashMap<>();
    /**
     * Unlike the map above, this queue keeps repeats: each added options map is its own entry.
     */
    final Queue<Map<String, Object>> dataGenOptionsCollector = new ConcurrentLinkedQueue<>();

    /**
     * Returns false only when all eight fields are empty, meaning every counter is zero and every
     * collection holds nothing. Any single entry makes it true.
     */
    boolean notEmpty() {
        return logStartCounter.get() > 0
                || logStopCounter.get() > 0
                || mockInterceptCounter.get() > 0
                || traceRecordCounter.get() > 0
                || !queryInterceptorCollector.isEmpty()
                || !mockRuleDataTypesCollector.isEmpty()
                || !mockRuleCollector.isEmpty()
                || !dataGenOptionsCollector.isEmpty();
    }
}
