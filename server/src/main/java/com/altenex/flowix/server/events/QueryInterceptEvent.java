/*
 * Event carrying a single int, querySize, to its subscribers.
 */
package com.altenex.flowix.server.events;

public record QueryInterceptEvent(int querySize) implements Event {
}
