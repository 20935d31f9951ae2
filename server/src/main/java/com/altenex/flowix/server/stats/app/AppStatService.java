/*
 * Collects statistics for each query under a numeric id and publishes one QueryStatEvent when the
 * query ends. setStartTime opens the record. setQuery, setMock and the increment methods act only
 * on ids that are already open. setEndTime builds the Query, drops all state for the id and
 * publishes it. All three maps are concurrent, so calls for different ids can come from different
 * threads.
 */
package com.altenex.flowix.server.stats.app;

import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.QueryStatEvent;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AppStatService {

    private final EventBus eventBus;

    /**
     * Open records: an id must be present here before any other setter acts on it.
     */
    private final Map<Long, Query.QueryBuilder> queryBuilders = new ConcurrentHashMap<>();
    private final Map<Long, Integer> dataRows = new ConcurrentHashMap<>();
    private final Map<Long, Integer> columns = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(AppStatService.class.getName());

    public void setStartTime(long id, Instant startTime) {
        // computeIfAbsent keeps the first start time if this is called twice for the same id.
        queryBuilders.computeIfAbsent(id, k -> Query.builder().startTime(startTime));
    }
    public void setQuery(long id, String query) {
        if (queryBuilders.containsKey(id) && !query.isEmpty()) {
            queryBuilders.get(id).query(query);
        }
    }
    public void setMock(long id, UUID mock) {
        if (!queryBuilders.containsKey(id)) {
            return;
        }

        queryBuilders.get(id).mock(mock);

    }
    public void incrementRow(long id) {
        incrementRow(id, 1);
    }
    public void incrementRow(long id, int count) {
        if (!queryBuilders.containsKey(id)) {
            return;
        }

        // Counts add up across calls: incrementRow(id) twice and then incrementRow(id, 5) leaves
        // 7.
        dataRows.compute(id, (k, v) -> {
            if (v == null) {
                return count;
            }

            return v + count;
        });
    }
    public void incrementColumn(long id, int count) {
        if (!queryBuilders.containsKey(id)) {
            return;
        }
        columns.compute(id, (k, v) -> {
            if (v == null) {
                return count;
            }

            return v + count;
        });
    }
    public void setEndTime(long id, Instant endTime) {
        if (!queryBuilders.containsKey(id)) {
            return;
        }

        Query query = queryBuilders.get(id)
                .endTime(endTime)
                .rows(dataRows.getOrDefault(id, 0))
                .columns(columns.getOrDefault(id, 0))
                .build();

        // State is cleared before the query-text check, so a record that is never published still
        // frees its entries.
        queryBuilders.remove(id);
        dataRows.remove(id);
        columns.remove(id);
        
        // Records with no query text are dropped without publishing.
        if (query.query() == null || query.query().isEmpty()) {
            return;
        }

        try {
            eventBus.publish(new QueryStatEvent(query));
        } catch (JsonProcessingException e) {
            LOGGER.severe(e.getMessage());
            // A serialization failure is logged and rethrown unchecked to whoever called
            // setEndTime.
            throw new RuntimeException(e);
        }
    }
}
