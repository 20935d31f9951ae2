/*
 * Turns each decoded management command into an event on the shared bus. Quit and tracing
 * start/stop publish their events directly, while data generation and workspace info first parse
 * the command's JSON data through the mapper. A parse failure is logged and yields null. For data
 * generation, a null name or a file that does not exist means nothing is published. Workspace info
 * is published with whatever the parse returned, null included. Logging happens once before and
 * once after the dispatch.
 */
package com.altenex.flowix.server.manage;

import com.altenex.flowix.server.events.DataGenEvent;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.LogStartEvent;
import com.altenex.flowix.server.events.LogStopEvent;
import com.altenex.flowix.server.events.QuitEvent;
import com.altenex.flowix.server.events.SendWorkspaceInfoEvent;
import com.altenex.flowix.server.fs.AppMapper;
import com.altenex.flowix.server.stats.WorkspaceInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class CommandHandler {
    private static final Logger LOGGER = Logger.getLogger(CommandHandler.class.getName());

    private final EventBus eventBus;
    private final AppMapper mapper = new AppMapper();

    public void handle(final ManageCommand command) {
        LOGGER.info(String.format("executing command: %s", command.getCommand()));
        switch (command) {
            case QUIT_CMD -> eventBus.publish(new QuitEvent());
            case LOG_CMD -> eventBus.publish(new LogStartEvent());
            case LOG_STOP_CMD -> eventBus.publish(new LogStopEvent());
            // The data is expected to be a JSON string whose value is a file path, so it goes
            // through the same JSON parse as the other payloads.
            case GENERATE_DATA -> {
                final String fileName = parseJson(command, String.class);
                if (fileName != null) {
                    final File file = new File(fileName);
                    // Only a file that exists on this host triggers generation; any other path is
                    // dropped without a log entry.
                    if (file.exists()) {
                        eventBus.publish(new DataGenEvent(file));
                    }
                }
            }
            case SEND_WORKSPACE_INFO -> {
                final WorkspaceInfo workspaceInfo = parseJson(command, WorkspaceInfo.class);
                eventBus.publish(new SendWorkspaceInfoEvent(workspaceInfo));
            }
            default -> LOGGER.severe("Unknown command " + command);
        }
        LOGGER.info(String.format("executing command: %s - %s", command.getCommand(), command.getDescription()));
    }

    /**
     * Returns null instead of throwing when the data is not valid JSON for the target type, so
     * every caller must be ready for null.
     */
    private <T> T parseJson(final ManageCommand command, Class<T> cl) {
        try {
            return mapper.parse(command.getData(), cl);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.SEVERE, String.format("Incorrect data: %s for command: %s, \n %s", command.getData(), command.getCommand(), e.getMessage()));
            return null;
        }
    }
}
