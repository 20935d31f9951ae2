/*
 * Writes a flowix.yaml with non-default values, opens a project on it and checks how ConfigService
 * turns the file into command lines, or, for an older schema, how it replaces the file.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.PluginFixture
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConfigServiceTest {
    /**
     * Every value differs from the defaults, so each one can be traced into the arguments.
     */
    private fun writeConfig(dir: Path, schemaVersion: Int): Path {
        val yaml = dir.resolve(".flowix/flowix.yaml")
        Files.createDirectories(yaml.parent)
        Files.writeString(
            yaml, """
            schemaVersion: $schemaVersion
            database: {host: db.local, port: 5433}
            flowix:
              localPort: 11001
              managePort: 17001
              autonomousMode: true
              logLevel: FINEST
              maxHeapSize: 150
              tracing: {includeFilters: [users, orders], excludeFilters: [pg_catalog]}
            """.trimIndent()
        )
        return yaml
    }

    @Test
    fun `flowix yaml becomes the server's command line`(@TempDir dir: Path) {
        // The current schema version makes loadConfiguration accept the file.
        writeConfig(dir, ConfigService.CURRENT_SCHEMA_VERSION)
        PluginFixture.withProject(dir) { project ->
            val config = project.service<ConfigService>()
            assertTrue(config.loadConfiguration())
            val flowix = "${dir.toAbsolutePath()}/.flowix"
            // Each key maps to one flag: localPort 11001 to -lp, database port 5433 to -tp,
            // managePort 17001 to -mp and host to -th. The mock and trace paths hang off the
            // absolute .flowix folder, autonomousMode true adds --autonomous, and each filter list
            // is joined with commas.
            assertEquals(
                listOf(
                    "-lp=11001", "-tp=5433", "-mp=17001", "-th=db.local", "--mock-path=$flowix/mocks",
                    "--trace-path=$flowix/traces", "--autonomous", "--include-tracing-filters=users,orders",
                    "--exclude-tracing-filters=pg_catalog", "-ll=FINEST", "--disable-force-exit=true",
                    "-env=${config.environment}"
                ), config.getArguments().toList()
            )
            // maxHeapSize 150 becomes a single JVM option, -Xmx150m.
            assertEquals(listOf("-Xmx150m"), config.getJVMArguments().toList())
        }
    }

    @Test
    fun `an older schema is backed up and replaced by the template`(@TempDir dir: Path) {
        // One version below the current one counts as incompatible.
        val yaml = writeConfig(dir, ConfigService.CURRENT_SCHEMA_VERSION - 1)
        val old = Files.readString(yaml)
        PluginFixture.withProject(dir) { project ->
            assertFalse(project.service<ConfigService>().loadConfiguration())
            assertEquals(old, Files.readString(dir.resolve(".flowix/flowix.yaml.backup")))
            assertTrue(Files.readString(yaml).startsWith("schemaVersion: ${ConfigService.CURRENT_SCHEMA_VERSION}\n"))
            // Exactly one notification tells the user about the replaced schema.
            assertTrue(PluginFixture.notifications.single().content.startsWith("flowix.yaml has an incompatible schema"))
        }
    }
}
