/*
 * Dispatches events to the handlers registered for their class and runs them on the supplied
 * executor. Each publish snapshots the handler list and appends one task to a single future chain.
 * Events are therefore handled one at a time in publish order, even on a multi-threaded executor.
 * Both methods are synchronized, which guards the plain HashMap and the chain's tail.
 */
package com.altenex.flowix.server.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class AsyncEventBus implements EventBus {

    Map<Class<? extends Event>, List<Consumer<? extends Event>>> listeners = new HashMap<>();

    ExecutorService executorService;

    // events are chained so handlers run in publish order
    @NonFinal
    CompletableFuture<Void> eventTail = CompletableFuture.completedFuture(null);

    private static final Logger LOGGER = Logger.getLogger(AsyncEventBus.class.getName());

    @Override
    public synchronized <T extends Event> void subscribe(Class<T> eventType,
                                                         Consumer<T> handler) {
        LOGGER.finest("Subscribe: " + eventType.getSimpleName());
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(handler);
    }

    @Override
    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    public synchronized <T extends Event> void publish(T event) {
        LOGGER.info("Event: " + event);
        // The lookup uses the runtime class, so a handler subscribed for a supertype gets no
        // subclass events. The copy keeps later subscriptions out of this event.
        List<Consumer<? extends Event>> handlers = List.copyOf(listeners.getOrDefault(event.getClass(), List.of()));
        eventTail = eventTail.thenRunAsync(() -> {
            for (Consumer handler : handlers) {
                LOGGER.finest("Handler exec: " + handler.getClass().getSimpleName());
                try {
                    handler.accept(event);
                } catch (Exception e) {
                    LOGGER.severe("Event handler failed: " + e.getMessage());
                }
            }
        }, executorService).exceptionally(e -> {
            LOGGER.severe("Event handler failed: " + e.getMessage());
            return null;
        });
    }
}
