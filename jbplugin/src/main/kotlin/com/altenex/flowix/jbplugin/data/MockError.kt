/*
 * Holds the error a mock returns, as message text plus an SQL state. Both have defaults, and the
 * state is written and read through custom converters.
 */
package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.data.serialization.SqlstateDeserializer
import com.altenex.flowix.jbplugin.data.serialization.SqlstateSerializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

data class MockError(
    var text: String = DEFAULT_ERROR_TEXT,
    @get:JsonSerialize(converter = SqlstateSerializer::class)
    @get:JsonDeserialize(converter = SqlstateDeserializer::class)
    var sqlState: SqlState = DEFAULT_SQL_STATE
) {
    companion object {
        const val DEFAULT_ERROR_TEXT = "Default error text"
        val DEFAULT_SQL_STATE = SqlState.SUCCESSFUL_COMPLETION
    }
}
