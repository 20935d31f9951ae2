package com.altenex.flowix.jbplugin.data

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID

/**
 * Parameters of a data generation request.
 *
 * [schemaFingerprint] is computed from the fields the request was made for.
 * If the fields later change, the fingerprint will differ and the request is
 * treated as non-matching by [matches].
 */
data class DataGenRequest(
    val mockId: UUID,
    val rowsCount: Int,
    val options: List<DataGenOptions>,
    val trimTheme: Boolean = false,
    val schemaFingerprint: String? = null,
) {

    /**
     * Leaves schemaFingerprint null, so matches always returns false for such a request.
     */
    constructor(mockId: UUID, rowsCount: Int, options: List<DataGenOptions>) :
        this(mockId, rowsCount, options, false, null)

    companion object {
        fun create(
            mockId: UUID,
            rowsCount: Int,
            options: List<DataGenOptions>,
            fields: List<Field>,
            trimTheme: Boolean = false,
        ) = DataGenRequest(
            mockId = mockId,
            rowsCount = rowsCount,
            options = options,
            trimTheme = trimTheme,
            schemaFingerprint = fields.generationSchemaFingerprint(),
        )

        /**
         * Hex SHA-256 fingerprint of the fields list's string form.
         */
        fun List<Field>.generationSchemaFingerprint(): String {
            // Depends on each Field's string form and on list order, so reordering or renaming
            // fields changes the hash.
            val serialized = toString()
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(serialized.toByteArray(StandardCharsets.UTF_8))
            return HexFormat.of().formatHex(bytes)
        }

    }

    fun matches(fields: List<Field>): Boolean {
        // The computed hash is never null, so a request without a fingerprint never matches.
        if (schemaFingerprint != fields.generationSchemaFingerprint()) return false
        if (options.size != fields.size) return false
        // Options pair with fields by position, not by name lookup.
        return options.zip(fields).all { (opt, field) -> opt.columnName == field.name }
    }

}
