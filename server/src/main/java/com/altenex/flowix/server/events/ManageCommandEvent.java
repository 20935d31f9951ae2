/*
 * Event wrapping one ManageCommand for the subscribers of this type.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.manage.ManageCommand;

public record ManageCommandEvent(ManageCommand manageCommand) implements Event {
}
