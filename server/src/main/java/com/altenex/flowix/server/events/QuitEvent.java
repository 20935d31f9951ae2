/*
 * Event with no fields, delivered to subscribers by its type alone.
 */
package com.altenex.flowix.server.events;

public record QuitEvent() implements Event {
}
