/*
 * Typed accessors for untyped maps. The strict variants throw when a key is missing, and the
 * lenient ones return a default or null instead.
 */
package com.altenex.flowix.jbplugin.data.serialization

fun Map<String, *>.getStringValue(key: String): String? {
    val value = this[key]
    return value?.toString()
}

fun Map<String, *>.getStringValueStrict(key: String): String {
    // A null value counts as missing; any other value is stringified.
    val value = this[key] ?: error("Required field $key not found")
    return value.toString()
}

fun Map<String, *>.getIntValue(key: String, defaultValue: Int): Int {
    val value = this[key] ?: return defaultValue
    // Numbers are truncated, so 3.9 gives 3; other values are parsed as text, so "42" gives 42 and
    // "x" gives the default.
    return when (value) {
        is Number -> value.toInt()
        else -> try {
            value.toString().toInt()
        } catch (e: NumberFormatException) {
            defaultValue
        }
    }
}

fun Map<String, *>.getIntValueStrict(key: String): Int {
    val value = this[key] ?: error("Required field $key not found")
    // Unlike getIntValue, unparsable text such as "x" throws NumberFormatException here.
    return when (value) {
        is Number -> value.toInt()
        else -> value.toString().toInt()
    }
}

fun Map<String, *>.getIntValueOrNull(key: String): Int? {
    val value = this[key] ?: return null
    return when (value) {
        is Number -> value.toInt()
        else -> try {
            value.toString().toInt()
        } catch (e: NumberFormatException) {
            null
        }
    }
}

fun Map<String, *>.getBooleanValue(key: String, defaultValue: Boolean): Boolean {
    // A non-Boolean value such as "true" throws ClassCastException instead of returning the
    // default.
    return this[key] as Boolean? ?: defaultValue
}
