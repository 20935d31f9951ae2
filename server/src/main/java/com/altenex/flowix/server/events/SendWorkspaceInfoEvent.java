/*
 * Event carrying one WorkspaceInfo value to the subscribers of this type.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.stats.WorkspaceInfo;

public record SendWorkspaceInfoEvent(WorkspaceInfo workspaceInfo) implements Event {
}
