/*
 * Reads a file holding several mock definitions and turns each map into a Mock that also records
 * the file's directory and name. Each mock is parsed in its own try block. A mock with a bad id, a
 * missing required field or a bad column is reported and skipped, and the rest are kept. Column
 * definitions go through parseColumns, whose strict integer reads throw into that same catch. A
 * file that cannot be read yields an empty list.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockError
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.SqlState
import com.altenex.flowix.jbplugin.notifyError
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path
import java.util.UUID

class MockDeserializer(private val reader: RawReader): Deserializer<List<Mock>> {

    /**
     * When ApplicationManager returns no application, messages go to SoutLogger instead of the IDE
     * log.
     */
    private val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(MockDeserializer::class.java)
    else SoutLogger(MockDeserializer::class.java)

    override fun parse(path: Path): List<Mock> {
        val result = ArrayList<Mock>()
        @Suppress("UNCHECKED_CAST")
        val mockMaps = safeReadMultiMap(reader, path) ?: emptyList<Map<String, *>>()
        for (mockMap in mockMaps) {
            try {
                val id = UUID.fromString(mockMap.getStringValueStrict("id"))
                val name = mockMap.getStringValue("name") ?: ""
                val condition = mockMap.getStringValueStrict("condition")
                val csvFile = mockMap.getStringValue("csvFile")
                val delay = mockMap.getStringValue("delay") ?: ""
                val transactionState = mockMap.getStringValueStrict("transactionState")
                val status = mockMap.getStringValue("status")
                // A non-map error value gives null. A missing text or sqlState key is stringified
                // to "null" before it is used.
                val error = (mockMap["error"] as? Map<String, *>)?.let {
                    MockError(it["text"].toString(), SqlState.fromCode(it["sqlState"].toString()))
                }
                // A mock without an enabled key defaults to ON_FLY. Only an explicit false gives
                // DISABLED, and a non-Boolean value makes this mock be skipped.
                val mockState = if (mockMap.getBooleanValue("enabled", true)) MockState.ON_FLY else MockState.DISABLED
                // A missing or non-list fields value gives null here, and so an empty field list.
                val fields = kotlin.runCatching { mockMap["fields"] as? List<Map<String, *>> }
                    .onFailure { th ->
                        logger.error(th.message)
                        notifyError("Failed to parse 'fields'. Mock: $id")
                    }
                    .getOrNull()
                    ?.let {
                        parseColumns(it, id)
                    } ?: ArrayList()
                result += Mock(
                    id,
                    name,
                    condition,
                    transactionState,
                    status,
                    error,
                    fields,
                    csvFile,
                    delay,
                    path.parent.toString(),
                    path.fileName.toString(),
                    mockState,
                )
            }
            catch (ex: RuntimeException) {
                // Covers missing required fields, an invalid id (IllegalArgumentException from
                // UUID.fromString) and a non-numeric column attribute; only this mock is skipped.
                logger.warn(ex.message)
                notifyError("Failed to parse mock in file ${path.fileName}: ${ex.message}")
            }


        }
        return result
    }

    private fun parseColumns(columnMaps: List<Map<String, *>>, id: UUID) = buildList {
        for (map in columnMaps) {
            val columnName = map.getStringValueStrict("name")
            // An empty name is only reported; the column is still added.
            if (columnName.isEmpty()) {
                notifyError("Failed to parse 'fields.name'. Mock: $id")
            }
            // Every attribute is required; a missing or non-numeric one throws and makes parse
            // skip the whole mock.
            val position = map.getIntValueStrict("position")
            val oid = map.getIntValueStrict("oid")
            val length = map.getIntValueStrict("length")
            val precision = map.getIntValueStrict("precision")
            val scale = map.getIntValueStrict("scale")
            add(
                Field(
                    columnName,
                    position,
                    oid,
                    length,
                    precision,
                    scale,
                )
            )
        }
    }.toMutableList()
}
