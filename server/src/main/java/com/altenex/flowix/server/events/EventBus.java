/*
 * Contract for registering handlers by event class and publishing events to them.
 */
package com.altenex.flowix.server.events;

import java.util.function.Consumer;

public interface EventBus {
  <T extends Event> void subscribe(Class<T> eventType, Consumer<T> handler);

  <T extends Event> void publish(T event);
}
