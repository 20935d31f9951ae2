/*
 * Jackson converter that turns a code string into a SqlState through SqlState.fromCode.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.data.SqlState
import com.fasterxml.jackson.databind.util.StdConverter

class SqlstateDeserializer: StdConverter<String, SqlState>() {
    override fun convert(value: String?) = SqlState.fromCode(value)
}
