package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

/**
 * Writes a condition without the leading and trailing blanks and line breaks of the editor's text area, which
 * would stop it from occurring in a query.
 */
class ConditionConverter : StdConverter<String, String>() {
    override fun convert(value: String): String = value.trim()
}
