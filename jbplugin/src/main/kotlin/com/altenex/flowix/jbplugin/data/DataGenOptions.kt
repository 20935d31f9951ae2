/*
 * Holds per-column data generation settings, built by Jackson through the annotated constructor.
 * The theme argument is split at its first dot into root and sub parts. Those parts are hidden
 * from serialization, and the theme getter reassembles them and is written instead.
 */
package com.altenex.flowix.jbplugin.data

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class DataGenOptions @JsonCreator constructor(
        val columnName: String,
        var format: String = "",
        var min: String,
        var max: String,
        theme: String,
        values: String,
        var allowNulls: Boolean
) {

    constructor(field: Field) : this(field.name,
            field.pgType().defaultFormat(),
            field.pgType().defaultMin(field),
            field.pgType().defaultMax(field), "", "", false)

    /**
     * For "abc.xyz" the root is "abc" and the sub is "xyz"; an empty part becomes null.
     */
    @get:JsonIgnore
    var rootTheme = theme.substringBefore(".").takeIf { it.isNotEmpty() }

    @get:JsonIgnore
    var subTheme = theme.substringAfter(".").takeIf { it.isNotEmpty() }

    /**
     * Collapses only a comma followed by a single space, so "a, b" becomes "a,b".
     */
    fun String.dropSpaces() = replace(", ", ",").trim()

    var values  = values.dropSpaces()
        set(value) {
            field = value.dropSpaces()
        }

    /**
     * Empty unless both parts are non-empty, so clearing either part drops the whole theme.
     */
    @get:JsonProperty
    val theme get() = if (rootTheme.isNullOrEmpty() || subTheme.isNullOrEmpty()) "" else "$rootTheme.$subTheme"
}
