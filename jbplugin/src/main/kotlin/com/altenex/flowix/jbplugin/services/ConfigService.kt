/*
 * Prepares and reads the per-project Flowix setup: it loads build metadata from a classpath
 * resource, configures Sentry error reporting, creates the .flowix directory tree with a default
 * flowix.yaml, and parses that file into a FlowixConfig. Callers must run loadConfiguration
 * successfully before using managePort, getArguments or getJVMArguments, since these read the
 * parsed config and throw while it is null. The parsed values are turned into command-line and JVM
 * options for the backend process, which installServer places under the .flowix directory. Paths
 * and an initial toolbar state are published into the project's user data during construction.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.actions.ToolbarState
import com.altenex.flowix.jbplugin.configuration.FlowixConfig
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.configuration.NetworkServerInstaller
import com.altenex.flowix.jbplugin.configuration.ResourceServerInstaller
import com.altenex.flowix.jbplugin.configuration.ServerInstaller
import com.altenex.flowix.jbplugin.data.serialization.FlowixConfigDeserializer
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import com.altenex.flowix.jbplugin.data.serialization.RawReader
import com.altenex.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.writeTo
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.io.move
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.App
import io.sentry.protocol.OperatingSystem
import java.io.File
import java.nio.file.Paths
import java.util.Properties

@Service(Service.Level.PROJECT)
class ConfigService(private val project: Project) {
    /**
     * Application-level settings; read only when building arguments, to decide whether statistics
     * are enabled.
     */
    private val settingsService = service<SettingsService>()
    val flowixFileName = "flowix.yaml"
    /**
     * Set only by loadFlowixConfig; stays null until a parse succeeds.
     */
    private var flowixConfig: FlowixConfig? = null
    val configPath = project.basePath + "/.flowix"

    /**
     * Loaded from the classpath resource "buildProps", which supplies the keys env, backName and
     * ver; it must be declared before environment and the init block, which read it during
     * construction.
     */
    private val buildProperties: Properties = Properties().apply {
        ConfigService::class.java.classLoader.getResourceAsStream("buildProps").use { load(it) }
    }
    /**
     * The value is trimmed and matched case-insensitively, so an unknown or absent env value stops
     * construction of the service.
     */
    val environment: ENVIRONMENT = ENVIRONMENT.getEnvByName(buildProperties.getProperty("env"))

    private val yamlReader: RawReader = SnakeYamlReader(NioFileAccessor())
    /**
     * Only the presence of the variable matters; any value, even an empty one, selects the network
     * installer.
     */
    private val networkInstaller: Boolean = System.getenv("FX_NETWORK_INSTALLER") != null
    /**
     * Falls back to console logging when no IntelliJ application is running.
     */
    private val logger: LoggerFacade =
        if (ApplicationManager.getApplication() != null) IJLogger(ConfigService::class.java)
        else SoutLogger(ConfigService::class.java)

    init {
        Sentry.init {
            // The system property flowix.sentry.dsn points error reports elsewhere (e.g. at a local stand-in).
            it.dsn = System.getProperty("flowix.sentry.dsn", "https://PLACEHOLDER_KEY@sentry.example/0")
            it.environment = environment.sentryName()
            it.tracesSampleRate = 1.0
            // With the uncaught-exception handler off, only events captured explicitly are
            // reported.
            it.isEnableUncaughtExceptionHandler = false
            it.isDebug = false
            // Runs for each outgoing event, adding the IDE name, version and operating system;
            // returning the event unchanged lets it be sent.
            it.setBeforeSend { event: SentryEvent, _: Hint ->

                val info = ApplicationInfo.getInstance()
                event.contexts.setApp(App().also { app ->
                    app.appName = info.versionName
                    app.appVersion = info.fullVersion
                })

                event.contexts.setOperatingSystem(OperatingSystem().also { os ->
                    os.name = SystemInfo.OS_NAME
                    os.version = SystemInfo.OS_VERSION
                })

                event
            }
        }

        // Other components can read these locations from the project without going through this
        // service.
        project.putUserData(Keys.FLOWIX_PATH, configPath)
        project.putUserData(Keys.MOCK_PATH, mockDirectory)
        project.putUserData(Keys.SYSTEM_PATH, systemDirectory)
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(true, false))

        // Extracts the version from the artifact name: "flowix-server-1.2.3-SNAPSHOT.jar" yields
        // "1.2.3-SNAPSHOT"; names whose version parts have more than one digit do not match, and
        // null is logged.
        val versionLog = Regex("[a-z\\-]+(\\d\\.\\d\\.\\d(-SNAPSHOT)?)\\.jar").find(serverArtifactName)?.groupValues?.get(1)
        logger.info("Flowix server version: $versionLog")
    }

    val serverArtifactName: String
        get() = buildProperties.getProperty("backName") ?: throw IllegalStateException("Unable to get the server artifact name")

    val version: String
        get() = buildProperties.getProperty("ver") ?: throw IllegalStateException("Unable to get version")

    /**
     * Throws until loadFlowixConfig has stored a config.
     */
    val managePort: Int
        get() {
            return flowixConfig?.flowix?.managePort
                ?: throw IllegalStateException("flowixConfig is null")
        }

    val logDirectory: File
        get() = File("$configPath/$TRACE_DIR")

    val mockDirectory: File
        get() = File("$configPath/$MOCK_DIR")

    val systemDirectory: File
        get() = File("$configPath/$SYSTEM_DIR")

    /**
     * Reports false while no config is loaded.
     */
    val debug: Boolean
        get() = flowixConfig?.flowix?.debug ?: false

    enum class ENVIRONMENT {
        DEVELOP,
        PRODUCTION;

        /**
         * Lowercase form is what the backend receives, e.g. PRODUCTION becomes "-env=production"
         * and Sentry environment "front-production".
         */
        override fun toString(): String {
            return this.name.lowercase()
        }

        fun sentryName(): String {
            return "front-$this"
        }

        companion object {
            /**
             * " develop " and "Develop" both resolve to DEVELOP.
             */
            fun getEnvByName(name: String): ENVIRONMENT {
                return when (name.trim().uppercase()) {
                    "DEVELOP" -> DEVELOP
                    "PRODUCTION" -> PRODUCTION
                    else -> throw IllegalStateException("Unknown env $name")
                }
            }
        }
    }

    fun loadConfiguration(): Boolean {
        // Short-circuits: the file is parsed only when the directory structure and config file
        // were in place or created.
        return this.createConfigIfNotExists() && this.loadFlowixConfig()
    }

    fun installServer() {
        val installer: ServerInstaller = when (networkInstaller) {
            true -> NetworkServerInstaller()
            else -> ResourceServerInstaller()
        }
        // The artifact is installed into the .flowix directory under the name taken from build
        // properties.
        installer.install(configPath, this.serverArtifactName)
    }

    private fun createConfigIfNotExists(): Boolean {
        // Without a base path nothing is created and loading stops here.
        val projectPath = project.basePath ?: return false
        val rootFlowixDir = File(projectPath, ".flowix")
        if (!rootFlowixDir.exists()) {
            rootFlowixDir.mkdirs()
        }

        val dataDir = File(rootFlowixDir, TRACE_DIR)
        val mocksDir = File(rootFlowixDir, MOCK_DIR)
        val systemDir = File(rootFlowixDir, SYSTEM_DIR)
        // mkdirs is harmless for directories that already exist, so these run on every load.
        dataDir.mkdirs()
        mocksDir.mkdirs()
        systemDir.mkdirs()

        val flowixConfigFile = File(rootFlowixDir, flowixFileName)

        // An existing file is never overwritten here, even if empty; outdated schemas are handled
        // during loading.
        return if (!flowixConfigFile.exists()) {
            val written =
                """
        schemaVersion: $CURRENT_SCHEMA_VERSION
        
        database:
          host: "localhost"         # PostgreSQL host
          port: 5432                # PostgreSQL port

        flowix:
          localPort: 10001          # Port for the Flowix backend
          managePort: 7777          # Port for communication between IDE plugin and backend
          autonomousMode: false     # Run Flowix without a real database; all data must be provided via mocks (experimental)
          logLevel: INFO            # Log level for the backend process (FINEST, INFO, SEVERE, OFF)
          #maxHeapSize: 150         # Maximum heap size in MB (maps to JVM -Xmx)
          tracing:
            includeFilters: []      # SQL query filters. Only queries containing these values will be intercepted. This field has a higher priority than excludeFilters.
            excludeFilters: []      # SQL query filters. Queries containing these values will not be intercepted.

    """.writeTo(flowixConfigFile)
            notifyInfo("Created .flowix")
            // The result of writing the default file decides whether loading continues.
            written
        } else {
            true
        }
    }

    private fun excludeFromIndexing() {
        // Refreshing makes the virtual file system see a directory that may have just been created
        // on disk.
        val flowixDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath)
            ?: throw IllegalStateException(".flowix not found")

        // Only the first module is considered; a project without modules is left unchanged.
        val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return
        // Root model changes must run inside a write action.
        ApplicationManager.getApplication().runWriteAction(Runnable {
            val modifiableModel = ModuleRootManager.getInstance(module).modifiableModel
            // Exclude .flowix from the content entry that contains it
            val contentEntry = modifiableModel.contentEntries.find { entry ->
                entry.file?.let { flowixDir.path.startsWith(it.path) } ?: false
            }
            if (contentEntry != null) {
                contentEntry.addExcludeFolder(flowixDir)
                modifiableModel.commit()
            } else {
                // An uncommitted modifiable model has to be disposed to release it.
                modifiableModel.dispose()
            }
        })
    }

    private fun loadFlowixConfig(): Boolean {
        val path = Paths.get("$configPath/$flowixFileName")
        try {
            // A null parse result returns false before assignment, leaving any previous config in
            // place.
            flowixConfig = FlowixConfigDeserializer(yamlReader).parse(path) ?: return false
            // For example, schemaVersion 1 is below 2: the file is closed in any editor, moved to
            // flowix.yaml.backup, replaced by the default template, and the user is told to update
            // it.
            if (flowixConfig!!.schemaVersion < CURRENT_SCHEMA_VERSION) {
                LocalFileSystem.getInstance().refreshAndFindFileByIoFile(path.toFile())?.let {
                    // Closing the editor first stops an open document from holding the old
                    // contents while the file is moved.
                    FileEditorManager.getInstance(project).closeFile(it)
                }
                Paths.get("${path.toAbsolutePath()}.backup").let { path.move(it) }
                    """
        schemaVersion: $CURRENT_SCHEMA_VERSION
        
        database:
          host: "localhost"         # PostgreSQL host
          port: 5432                # PostgreSQL port

        flowix:
          localPort: 10001          # Port for the Flowix backend
          managePort: 7777          # Port for communication between IDE plugin and backend
          autonomousMode: false     # Run Flowix without a real database; all data must be provided via mocks (experimental)
          logLevel: INFO            # Log level for the backend process (FINEST, INFO, SEVERE, OFF)
          #maxHeapSize: 150         # Maximum heap size in MB (maps to JVM -Xmx)
          tracing:
            includeFilters: []      # SQL query filters. Only queries containing these values will be intercepted. This field has a higher priority than excludeFilters.
            excludeFilters: []      # SQL query filters. Queries containing these values will not be intercepted.

    """.writeTo(path.toFile())
                val mes = """
                    flowix.yaml has an incompatible schema and was backed up.
                    Please update the flowix.yaml file and rerun the server.
                """.trimIndent()
                notifyInfo(mes)
                // Returning false keeps the server from starting with the freshly written defaults
                // until the user rerun.
                return false
            }
            return true
        } catch (e: Exception) {
            logger.error(e.message)
            notifyError(e.message ?: e.localizedMessage)
            return false
        }
    }

    /**
     * With the default file this yields -lp=10001, -tp=5432, -mp=7777, -th=localhost, the mock and
     * trace paths, -ll=INFO and the environment.
     */
    fun getArguments(): Array<String> {
        val cfg = flowixConfig ?: throw IllegalStateException("flowixConfig is not initialized")
        val args = mutableListOf<String>()

        args.add("-lp=${cfg.flowix.localPort}")
        args.add("-tp=${cfg.database.port}")
        args.add("-mp=${cfg.flowix.managePort}")
        args.add("-th=${cfg.database.host}")
        args.add("--mock-path=${mockDirectory.path}")
        args.add("--trace-path=${logDirectory.path}")
        if (cfg.flowix.autonomousMode) {
            args.add("--autonomous")
        }
        // Filters are joined with commas, so ["users", "orders"] becomes
        // --include-tracing-filters=users,orders; empty lists add no option.
        if (cfg.flowix.tracing.includeFilters.isNotEmpty())
            args.add("--include-tracing-filters=${cfg.flowix.tracing.includeFilters.joinToString(",")}")

        if (cfg.flowix.tracing.excludeFilters.isNotEmpty())
            args.add("--exclude-tracing-filters=${cfg.flowix.tracing.excludeFilters.joinToString(",")}")

        args.add("-ll=${cfg.flowix.logLevel}")
        // The option is passed only when forceExit is false.
        if (!cfg.flowix.forceExit) {
            args.add("--disable-force-exit=true")
        }

        // Statistics are enabled only when the user setting answers yes.
        if (UserSettings.yes(settingsService.userSettings.anonymousStatistic)) {
            args.add("--enable-statistics")
        }

        args.add("-env=$environment")

        return args.toTypedArray()
    }

    fun getJVMArguments(): Array<String> {
        val cfg = flowixConfig ?: throw IllegalStateException("flowixConfig is not initialized")
        val jvmArgs = mutableListOf<String>()

        // A maxHeapSize of 150 yields -Xmx150m; when it is absent the array is empty and the JVM
        // default applies.
        cfg.flowix.maxHeapSize?.let { max ->
            jvmArgs.add("-Xmx${max}m")
        }

        return jvmArgs.toTypedArray()
    }

    companion object {
        const val TRACE_DIR = "traces"
        const val MOCK_DIR = "mocks"
        const val SYSTEM_DIR = "system"
        /**
         * Config files whose schemaVersion is below this value are backed up and replaced on load.
         */
        const val CURRENT_SCHEMA_VERSION = 2
    }
}
