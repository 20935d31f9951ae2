/*
 * Jackson converter that writes a SqlState as the string returned by its code().
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.data.SqlState
import com.fasterxml.jackson.databind.util.StdConverter

class SqlstateSerializer: StdConverter<SqlState, String>() {
    override fun convert(value: SqlState): String = value.code()
}
