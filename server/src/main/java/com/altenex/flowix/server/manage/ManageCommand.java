/*
 * Lists the management commands, each tied to the single character that identifies it on the wire
 * and to a human-readable description. Because enum constants are singletons, the settable data
 * field is shared by every holder of a constant, and it is overwritten each time that command
 * arrives.
 */
package com.altenex.flowix.server.manage;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public enum ManageCommand {
    QUIT_CMD('Q', "exit"),
    LOG_CMD('L', "start tracing"),
    LOG_STOP_CMD('l', "stop tracing"),
    GENERATE_DATA('G', "generate data"),
    SEND_WORKSPACE_INFO('W', "send workspace info");

    private final char command;
    private final String description;

    @Setter
    private String data;

    /**
     * Matching is case-sensitive, so 'L' starts tracing and 'l' stops it; any other character
     * returns null.
     */
    public static ManageCommand fromCommand(final char command) {
        return switch (command) {
            case 'Q' -> QUIT_CMD;
            case 'L' -> LOG_CMD;
            case 'l' -> LOG_STOP_CMD;
            case 'G' -> GENERATE_DATA;
            case 'W' -> SEND_WORKSPACE_INFO;
            default -> null;
        };
    }
}
