package com.altenex.flowix.server.stats;

import io.sentry.ISpan;
import io.sentry.ITransaction;
import io.sentry.Sentry;

import java.util.Map;

/**
 * A Sentry transaction per send; each entry is a finished child span named by its key, carrying the
 * values as span data. Without Sentry.init the SDK hands out no-op transactions and nothing is sent.
 */
public final class SentryMetricsProvider implements MetricsProvider {

    private ITransaction transaction;

    @Override
    public void beginTransaction(String operation, String name) {
        transaction = Sentry.startTransaction(name, operation);
    }

    @Override
    public void setData(String key, Object value) {
        transaction.setData(key, value);
    }

    @Override
    public void newEntry(StatKey key, Map<String, ?> values) {
        ISpan span = transaction.startChild(key.name());
        values.forEach(span::setData);
        span.finish();
    }

    @Override
    public void commitTransaction() {
        transaction.finish();
        transaction = null;
    }
}
