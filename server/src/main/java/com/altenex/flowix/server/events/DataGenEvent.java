/*
 * Event carrying a single File to the subscribers of this type.
 */
package com.altenex.flowix.server.events;

import java.io.File;

public record DataGenEvent(File file) implements Event {
}
