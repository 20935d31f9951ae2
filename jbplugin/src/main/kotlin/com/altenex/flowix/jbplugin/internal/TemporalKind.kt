/*
 * Declares three temporal kinds as plain enum constants without any fields.
 */
package com.altenex.flowix.jbplugin.internal

enum class TemporalKind {
    DATE,
    TIME,
    DATE_TIME,
}
