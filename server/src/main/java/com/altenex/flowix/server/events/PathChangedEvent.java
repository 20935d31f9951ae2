/*
 * Event holding three lists of paths: dirs, yamls and csvs.
 */
package com.altenex.flowix.server.events;

import java.nio.file.Path;
import java.util.List;

public record PathChangedEvent(List<Path> dirs, List<Path> yamls, List<Path> csvs) implements Event {
}
