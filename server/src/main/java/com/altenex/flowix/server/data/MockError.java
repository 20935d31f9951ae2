/*
 * Pairs an error text with an SQL state, using SUCCESSFUL_COMPLETION when the state is null.
 */
package com.altenex.flowix.server.data;

public record MockError(String text, SqlState sqlState) {
    public MockError {
        if (sqlState == null) {
            sqlState = SqlState.SUCCESSFUL_COMPLETION;
        }
    }
}
