/*
 * Delivers each event to the handlers registered for its exact runtime class, running the delivery
 * on the given executor. publish takes a copy of the handler list and appends a task to eventTail.
 * Events are therefore handled one after another in publish order, and the handlers for one event
 * run in subscription order. subscribe and publish share the listener map and eventTail under the
 * object's lock.
 */
package com.altenex.flowix.server.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AsyncEventBus implements EventBus {
  private final Map<Class<? extends Event>, List<Consumer<? extends Event>>> listeners = new HashMap<>();
  private final ExecutorService executorService;
  /**
   * Tail of the chain of delivery tasks; each publish replaces it with a stage that starts only
   * after the previous stage ends.
   */
  private CompletableFuture<Void> eventTail = CompletableFuture.completedFuture(null);

  private static final Logger LOGGER = Logger.getLogger(AsyncEventBus.class.getName());

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends Event> void subscribe(Class<T> eventType, Consumer<T> handler) {
    LOGGER.finest("Subscribe: " + eventType.getSimpleName());
    listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(handler);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends Event> void publish(T event) {
    // MockLoadEvent is logged at INFO; every other event is logged at FINEST.
    if (LOGGER.isLoggable(Level.INFO) && event instanceof MockLoadEvent) {
      LOGGER.info("Event: " + event);
    } else {
      LOGGER.finest("Event: " + event);
    }

    // The lookup uses event.getClass(), so a handler registered for a supertype or an interface
    // never receives subtype events. The copy fixes the set of handlers at publish time, and it
    // keeps the executor thread from reading the map outside the lock.
    List<Consumer<? extends Event>> handlers = List.copyOf(listeners.getOrDefault(event.getClass(), List.of()));
    eventTail = eventTail.thenRunAsync(
        () -> {
          for (Consumer<? extends Event> h : handlers) {
            LOGGER.finest("Handler exec: " + h.getClass().getSimpleName());
            // A failing handler does not keep the event from the handlers after it.
            try {
              ((Consumer<? super T>) h).accept(event);
            } catch (Exception e) {
              LOGGER.severe("Event handler failed: " + e.getMessage());
            }
          }
        },
        executorService
    ).exceptionally(e -> {
      // Reached when the stage fails outside the per-handler catch, for example when a handler
      // throws an Error. Returning null completes the tail normally, so later events are still
      // delivered and not skipped.
      LOGGER.severe("Event handler failed: " + e.getMessage());
      return null;
    });
  }
}
