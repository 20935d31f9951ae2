/*
 * Maps single protocol type characters to readable message names, with a separate table for each
 * direction because one letter can mean different messages. For example, 'E' is Execute from the
 * client but ErrorResponse from the server, and 'D' is Describe versus DataRow. Any character that
 * is not listed returns an empty string rather than null, so callers can print the result
 * directly.
 */
package com.altenex.flowix.server.postgresql;

/**
 * Names of PostgreSQL protocol messages.
 */
public final class Message {
    private Message() {
    }

    /**
     * front message
     */
    public static String getFrontendMessageName(final char cmd) {
        return switch (cmd) {
            case 'Q' -> "Query";
            case 'P' -> "Parse";
            case 'B' -> "Bind";
            case 'E' -> "Execute";
            case 'S' -> "Sync";
            case 'D' -> "Describe";
            case 'X' -> "Terminate";
            case ')' -> "CancelRequest (pg_cancel_backend)";
            case '>' -> "CancelRequest";
            default -> "";
        };
    }

    /**
     * backend message
     */
    public static String getBackendMessageName(final char cmd) {
        return switch (cmd) {
            case 'E' -> "ErrorResponse";
            case 'N' -> "NoticeResponse";
            case 'T' -> "RowDescription";
            case 'D' -> "DataRow";
            case 'C' -> "CommandComplete";
            case 'Z' -> "ReadyForQuery";
            case 'K' -> "BackendKeyData";
            case 'S' -> "ParameterStatus";
            case 'R' -> "AuthenticationXXX";
            case 'n' -> "NoData";
            case '1' -> "ParseComplete";
            case '2' -> "BindComplete";
            default -> "";
        };
    }
}
