/*
 * Marker interface that every type sent through an EventBus must implement.
 */
package com.altenex.flowix.server.events;

public interface Event {
}
