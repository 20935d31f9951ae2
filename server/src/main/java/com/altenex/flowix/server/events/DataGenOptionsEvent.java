/*
 * Event carrying one DataGenOptionsStat value to the subscribers of this type.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.datagen.DataGenOptionsStat;

public record DataGenOptionsEvent(DataGenOptionsStat options) implements Event {
}
