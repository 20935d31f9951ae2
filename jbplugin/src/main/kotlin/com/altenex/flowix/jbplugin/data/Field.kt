package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.internal.PGType

/**
 * A result column of a mock: its PostgreSQL type oid, length (for character types) and, for numeric,
 * precision and scale.
 */
data class Field(
    var name: String = "",
    var position: Int = 0,
    var oid: Int = PGType.UNSPECIFIED.oid,
    var length: Int = -1,
    var precision: Int = 0,
    var scale: Int = 0,
) {
    /**
     * An oid that no PGType has gives UNKNOWN.
     */
    fun pgType(): PGType = PGType.entries.firstOrNull { it.oid == oid } ?: PGType.UNKNOWN

    /**
     * A numeric without precision and scale, as the server reads a missing type modifier.
     */
    fun unconstrained(): Boolean = precision == 0 && scale == 0
}
