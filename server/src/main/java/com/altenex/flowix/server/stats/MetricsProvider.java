package com.altenex.flowix.server.stats;

import java.util.Map;

/**
 * Sends statistics as transactions: begin one, attach data and entries, then commit it.
 */
public interface MetricsProvider {

    void beginTransaction(String operation, String name);

    void setData(String key, Object value);

    void newEntry(StatKey key, Map<String, ?> values);

    void commitTransaction();
}
