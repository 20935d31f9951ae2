/*
 * Event with no fields; subscribers react to its type alone.
 */
package com.altenex.flowix.server.events;

public record LogStartEvent() implements Event {
}
