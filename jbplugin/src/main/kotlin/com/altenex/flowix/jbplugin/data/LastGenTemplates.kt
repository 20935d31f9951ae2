/*
 * Remembers the last generation request as a row count plus options keyed by PostgreSQL type,
 * pairing types with options by position.
 */
package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.internal.PGType

data class LastGenTemplates(val rowsCount: Int,
                            val fieldsOptions: Map<PGType, DataGenOptions>) {
    fun updatedWith(request: DataGenRequest, types: List<PGType>): LastGenTemplates {
        val updatedTemplates = from(request, types)
        // The map plus lets the new options replace entries for the same types and keeps the
        // others; rowsCount comes from the new request.
        return updatedTemplates.copy(
                fieldsOptions = fieldsOptions + updatedTemplates.fieldsOptions
        )
    }

    companion object {
        fun from(request: DataGenRequest, types: List<PGType>): LastGenTemplates {
            // zip would silently drop unmatched extras, so a length mismatch fails early; a
            // repeated type keeps its last option.
            if (types.size != request.options.size) {
                throw IllegalArgumentException("Every generation option must have a corresponding PostgreSQL type")
            }
            return LastGenTemplates(
                    rowsCount = request.rowsCount,
                    fieldsOptions = types.zip(request.options).toMap()
            )
        }
    }
}
