package com.altenex.flowix.jbplugin.internal

/**
 * Values a mock's status and transaction state take in the editor.
 */
object PGConstants {
    /**
     * Command tags whose mocks answer with rows (columns and a CSV file); the server sends rows for SELECT only.
     */
    val SELECT_QUERIES: List<String> = listOf("SELECT")

    /**
     * Command tags a mock's status can start with; Mock.status adds the row count where PostgreSQL has one.
     */
    val STATUS_LIST: List<String> =
        listOf("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "FETCH", "MOVE", "COPY", "LOAD", "BEGIN", "ROLLBACK")

    /**
     * ReadyForQuery states: idle, in a transaction, in a failed transaction.
     */
    val TRANSACTION_STATE_LIST: List<String> = listOf("I", "T", "E")
}
