/*
 * Delivers each published event at once, on the publishing thread, to the handlers registered for
 * its exact runtime class, in subscription order. There is no locking, and an exception from a
 * handler stops the remaining handlers and reaches the caller.
 */
package com.altenex.flowix.server.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class SyncEventBus implements EventBus {
  private final Map<Class<? extends Event>, List<Consumer<? extends Event>>> listeners = new HashMap<>();

  private static final Logger LOGGER = Logger.getLogger(SyncEventBus.class.getName());

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Event> void subscribe(Class<T> eventType, Consumer<T> handler) {
    LOGGER.finest("Subscribe: " + eventType.getSimpleName());
    listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(handler);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Event> void publish(T event) {
    // Every event is logged at INFO.
    LOGGER.info("Event: " + event);
    // The lookup is by exact class, so handlers registered for a supertype are not called.
    List<Consumer<? extends Event>> handlers = listeners.getOrDefault(event.getClass(), List.of());
    for (Consumer<? extends Event> h : handlers) {
      ((Consumer<? super T>) h).accept(event);
    }
  }
}
