/*
 * Checks that AsyncEventBus still delivers an event to a later subscriber when an earlier
 * subscriber for the same event throws.
 */
package com.altenex.flowix.server.events;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncEventBusTest {

    @Test
    void aFailingHandlerDoesNotKeepTheEventFromTheNextOne() throws Exception {
        // All handlers run on this one thread; it is shut down at the end.
        var executor = Executors.newSingleThreadExecutor();
        var eventBus = new AsyncEventBus(executor);
        var received = new CompletableFuture<QuitEvent>();
        // Registered first, so its exception comes before the second handler is reached.
        eventBus.subscribe(QuitEvent.class, _ -> {
            throw new IllegalStateException("handler failed");
        });
        eventBus.subscribe(QuitEvent.class, received::complete);

        var event = new QuitEvent();
        eventBus.publish(event);

        // The five-second timeout makes the test fail instead of hang if the second handler never
        // runs; assertSame checks that the very instance published arrives.
        assertSame(event, received.get(5, TimeUnit.SECONDS));
        executor.shutdown();
    }
}
