/*
 * Plain class, not a record, with no fields; it is delivered by its type.
 */
package com.altenex.flowix.server.events;

public class LogStopEvent implements Event {
}
