/*
 * Turns a flowix.yaml map into a FlowixConfig, and returns null only when RawReader cannot supply
 * the top-level map. The schema version is checked first and can short-circuit with an empty
 * config. Each section is then built inside its own runCatching. A bad database or flowix section
 * is reported through notifyError and replaced by fixed defaults, while the other section still
 * loads.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.configuration.DatabaseConfig
import com.altenex.flowix.jbplugin.configuration.FlowixConfig
import com.altenex.flowix.jbplugin.configuration.FlowixSection
import com.altenex.flowix.jbplugin.configuration.TracingConfig
import com.altenex.flowix.jbplugin.notifyError
import java.nio.file.Path

class FlowixConfigDeserializer(private val reader: RawReader): Deserializer<FlowixConfig> {
    override fun parse(path: Path): FlowixConfig? {
        val configMap = safeReadMap(reader, path) ?: return null
        // The cast throws for a missing key or a non-Int value such as "2", and runCatching maps
        // both cases to the Int.MIN_VALUE sentinel.
        val schemaVersion = kotlin.runCatching { configMap["schemaVersion"] as Int }.getOrElse { Int.MIN_VALUE }
        // A missing or non-integer schema version yields an empty config
        if (schemaVersion == Int.MIN_VALUE) {
            val flowixSection = FlowixSection(0, 0, false, false, null, "", TracingConfig(emptyList(), emptyList()), false)
            val databaseSection = DatabaseConfig("", 0)
            return FlowixConfig(schemaVersion, databaseSection, flowixSection)
        }

        val database = safeReadSubMap(configMap, "database")
        val flowix = safeReadSubMap(configMap, "flowix")

        @Suppress("UNCHECKED_CAST")
        val tracing = kotlin.runCatching {
            // A missing or non-map tracing entry makes the cast throw, which leaves tracing null
            // so both filter lists fall back to empty.
            flowix["tracing"] as Map<String, *>
        }.getOrNull()

        val databaseSection = kotlin.runCatching {
            DatabaseConfig(
                database.getStringValueStrict("host"),
                database.getIntValueStrict("port")
            )
        }.getOrElse {
            notifyError("Check database section in flowix.yaml: ${it.message}")
            // Used when host is missing or port cannot be parsed, for example "abc" throwing
            // NumberFormatException; the section gets an empty host and port -1.
            DatabaseConfig("", -1)
        }

        val flowixSection = kotlin.runCatching {
            FlowixSection(
                flowix.getIntValue("localPort", 10001),
                flowix.getIntValueStrict("managePort"),
                flowix.getBooleanValue("autonomousMode", false),
                flowix.getBooleanValue("forceExit", false),
                flowix.getIntValueOrNull("maxHeapSize"),
                flowix.getStringValue("logLevel") ?: "INFO",
                TracingConfig(
                    includeFilters = tracing?.let { safeReadSubList(it, "includeFilters") } ?: emptyList(),
                    excludeFilters = tracing?.let { safeReadSubList(it, "excludeFilters") } ?: emptyList(),
                ),
                flowix.getBooleanValue("debug", false),
            )
        }.getOrElse {
            notifyError("Check flowix section in flowix.yaml: ${it.message}")
            // Reached when, for example, managePort is missing or unparsable or a flag is not a
            // Boolean. Every field then takes these defaults, including fields that did parse.
            FlowixSection(
                10001, 7777, false, false, null, "INFO",
                TracingConfig(emptyList(), emptyList()), false
            )
        }
        return FlowixConfig(schemaVersion, databaseSection, flowixSection)
    }
}
