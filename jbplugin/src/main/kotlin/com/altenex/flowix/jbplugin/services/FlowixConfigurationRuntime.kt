/*
 * Prepares and reads the Flowix backend's YAML configuration and turns it into command-line and
 * JVM arguments for starting the backend. loadConfiguration first creates the .flowix directory
 * tree and a default config file if needed, then parses the file, stores the result in
 * flowixConfig and checks its schema version and required fields. The arguments and jvmArguments
 * getters read that stored config, so they throw IllegalArgumentException until a parse has
 * succeeded. installServer works on its own and delegates to the injected ServerInstaller.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.configuration.FlowixConfig
import com.altenex.flowix.jbplugin.configuration.ServerInstaller
import com.altenex.flowix.jbplugin.data.serialization.FlowixConfigDeserializer
import com.altenex.flowix.jbplugin.data.serialization.RawReader
import com.altenex.flowix.jbplugin.writeTo
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

// Contents written to a missing config file or in place of an outdated one
private const val DEFAULT_CONFIG =
    "\n        schemaVersion: 2\n" +
    "        \n" +
    "        database:\n" +
    "          host: \"localhost\"         # PostgreSQL host\n" +
    "          port: 5432                # PostgreSQL port\n" +
    "\n" +
    "        flowix:\n" +
    "          localPort: 10001          # Port for the Flowix backend\n" +
    "          managePort: 7777          # Port for communication between IDE plugin and backend\n" +
    "          autonomousMode: false     # Run Flowix without a real database; all data must be provided via mocks (experimental)\n" +
    "          logLevel: INFO            # Log level for the backend process (FINEST, INFO, SEVERE, OFF)\n" +
    "          #maxHeapSize: 150         # Maximum heap size in MB (maps to JVM -Xmx)\n" +
    "          tracing:\n" +
    "            includeFilters: []      # SQL query filters. Only queries containing these values will be intercepted. This field has a higher priority than excludeFilters.\n" +
    "            excludeFilters: []      # SQL query filters. Queries containing these values will not be intercepted.\n" +
    "\n" +
    "    "

class FlowixConfigurationRuntime(
    private val projectPath: String,
    private val configPath: String,
    private val flowixFileName: String,
    private val yamlReader: RawReader,
    private val currentSchemaVersion: Int,
    private val environment: ConfigService.ENVIRONMENT,
    private val serverArtifactName: String,
    private val serverInstaller: ServerInstaller,
    private val statisticsEnabled: () -> Boolean,
    private val notifyInfo: (String) -> Unit,
    private val notifyError: (String) -> Unit,
) {
    /**
     * Assigned as soon as parsing succeeds, before the schema and validity checks, so it can hold
     * a config even when loadConfiguration returned false.
     */
    var flowixConfig: FlowixConfig? = null
        private set

    /**
     * Each read builds a new File under configPath, not under projectPath/.flowix where
     * createConfigIfNotExists makes its folders.
     */
    val logDirectory: File
        get() = File("$configPath/traces")

    val mockDirectory: File
        get() = File("$configPath/mocks")

    val systemDirectory: File
        get() = File("$configPath/system")

    fun loadConfiguration(): Boolean {
        // Short-circuits, so a failed write of the default file skips parsing and leaves
        // flowixConfig unchanged.
        return createConfigIfNotExists() && loadFlowixConfig()
    }

    fun installServer() {
        serverInstaller.install(configPath, serverArtifactName)
    }

    val arguments: Array<String>
        get() {
            val config = requireNotNull(flowixConfig) {
                "flowixConfig is not initialized"
            }

            // With the default file this yields "-lp=10001", "-tp=5432", "-mp=7777" and
            // "-th=localhost", followed by the mock and trace paths.
            return buildList {
                add("-lp=" + config.flowix.localPort)
                add("-tp=" + config.database.port)
                add("-mp=" + config.flowix.managePort)
                add("-th=" + config.database.host)
                add("--mock-path=" + mockDirectory.path)
                add("--trace-path=" + logDirectory.path)
                if (config.flowix.autonomousMode) {
                    add("--autonomous")
                }
                val includeTracingFilters = config.flowix.tracing.includeFilters
                if (includeTracingFilters.isNotEmpty()) {
                    // Filters are comma-joined, so ["select", "insert"] becomes
                    // "--include-tracing-filters=select,insert"; empty lists add no flag at all.
                    add("--include-tracing-filters=${includeTracingFilters.joinToString(",")}")
                }
                val excludeTracingFilters = config.flowix.tracing.excludeFilters
                if (excludeTracingFilters.isNotEmpty()) {
                    add("--exclude-tracing-filters=${excludeTracingFilters.joinToString(",")}")
                }
                add("-ll=" + config.flowix.logLevel)
                // The flag is added only when forceExit is false.
                if (!config.flowix.forceExit) {
                    add("--disable-force-exit=true")
                }
                // The lambda is called on every read of this getter, so a changed setting applies
                // to the next argument build.
                if (statisticsEnabled()) {
                    add("--enable-statistics")
                }
                add("-env=$environment")
            }.toTypedArray()
        }

    val jvmArguments: Array<String>
        get() {
            val config = requireNotNull(flowixConfig) {
                "flowixConfig is not initialized"
            }

            return buildList {
                val maxHeapSize = config.flowix.maxHeapSize
                if (maxHeapSize != null) {
                    // A maxHeapSize of 150 gives "-Xmx150m"; when it is null the array is empty
                    // and the JVM default heap applies.
                    add("-Xmx${maxHeapSize}m")
                }
            }.toTypedArray()
        }

    private fun createConfigIfNotExists(): Boolean {
        val flowixDir = File(projectPath, ".flowix")
        if (!flowixDir.exists()) {
            flowixDir.mkdirs()
        }

        // mkdirs is called for each subfolder on every load; existing folders are left as they are
        // and the results are not checked.
        File(flowixDir, "traces").mkdirs()
        File(flowixDir, "mocks").mkdirs()
        File(flowixDir, "system").mkdirs()

        val flowixConfigFile = File(flowixDir, flowixFileName)
        // An existing file is never overwritten here, so its content reaches the parser unchanged.
        if (!flowixConfigFile.exists()) {
            val success = DEFAULT_CONFIG.writeTo(flowixConfigFile)
            if (success) {
                notifyInfo("Created .flowix")
            }
            return success
        }

        return true
    }

    private fun loadFlowixConfig(): Boolean {
        val flowixFilePath = Path.of(configPath, flowixFileName)

        return try {
            val parsedConfig = FlowixConfigDeserializer(yamlReader).parse(flowixFilePath)
                ?: return false

            flowixConfig = parsedConfig

            when {
                // For example, a file with schemaVersion 1 and currentSchemaVersion 2 is moved to
                // a backup and replaced with the default file, and loading reports false so the
                // user edits the new file before rerunning.
                parsedConfig.schemaVersion < currentSchemaVersion -> {
                    backupAndWriteDefaultConfig(flowixFilePath)
                    notifyInfo("flowix.yaml has an incompatible schema and was backed up.\nPlease update the flowix.yaml file and rerun the server.")
                    false
                }

                !parsedConfig.isValidForBackendStart() -> {
                    notifyError("Check flowix.yaml: required database or flowix settings are missing")
                    false
                }

                else -> true
            }
        } catch (e: Exception) {
            notifyError("Check flowix.yaml: ${e.message ?: e.localizedMessage}")
            false
        }
    }

    private fun backupAndWriteDefaultConfig(flowixFilePath: Path) {
        // The backup sits beside the original with ".backup" appended; REPLACE_EXISTING overwrites
        // any earlier backup.
        val backupPath = Path.of("${flowixFilePath.toAbsolutePath()}.backup")
        Files.move(flowixFilePath, backupPath, StandardCopyOption.REPLACE_EXISTING)
        // The write result is ignored, so a failed write still leaves the backup in place.
        DEFAULT_CONFIG.writeTo(flowixFilePath.toFile())
    }

    /**
     * Zero or negative ports and blank host or log level fail the check.
     */
    private fun FlowixConfig.isValidForBackendStart(): Boolean {
        return database.host.isNotBlank()
                && database.port > 0
                && flowix.localPort > 0
                && flowix.managePort > 0
                && flowix.logLevel.isNotBlank()
    }
}
