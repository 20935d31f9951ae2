/*
 * Runs as a per-project coordinator between a locally launched server process, the mock and trace
 * files on disk, and the IDE's view of those files. The init block subscribes to message bus
 * topics that track whether the app is connected, forward server notifications and trigger data
 * generation. The expected order is initialize(), which loads configuration and installs the
 * server, then start(), which checks the management port and launches the jar. Each mock or trace
 * operation goes to MockServiceImpl with a directory taken from ConfigService, then refreshes the
 * virtual file system so open editors show what changed on disk. The server process is destroyed
 * on dispose or by a JVM shutdown hook.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.actions.ToolbarState
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.DataGenRequest
import com.altenex.flowix.jbplugin.data.LastGenTemplates
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.data.ModelsContext
import com.altenex.flowix.jbplugin.data.WorkspaceInfo
import com.altenex.flowix.jbplugin.data.serialization.JacksonDeserializer
import com.altenex.flowix.jbplugin.data.serialization.JacksonSerializer
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import com.altenex.flowix.jbplugin.data.serialization.VirtualFileAccessor
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.listeners.GenerationRequestEvent
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.altenex.flowix.jbplugin.listeners.StringMessageEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.ui.WelcomeDialog
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.net.ServerSocket
import java.net.SocketException
import java.nio.file.Files
import java.nio.file.Paths
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

@Service(Service.Level.PROJECT)
class FlowixService(private val project: Project) : Disposable {

    private val configService = project.service<ConfigService>()
    private val managerService = project.service<ManagerService>()
    /**
     * Unlike the three project-level services around it, this one is fetched without the project,
     * so it is the application-level instance shared by every open project.
     */
    private val settingsService = service<SettingsService>()
    private val statService = project.service<StatService>()

    private val fileAccessor = VirtualFileAccessor()
    /**
     * Mock file I/O goes through the virtual file accessor, while generateData serializes with a
     * separate NIO accessor.
     */
    private val mockService = MockServiceImpl(fileAccessor)

    /**
     * Stays null until startServer launches the jar, so in debug mode or when the jar is missing,
     * killServer has nothing to destroy.
     */
    private var process: Process? = null

    /**
     * Falls back to a stdout logger when no IntelliJ application is running, so the class can
     * still log outside the platform.
     */
    private val logger: LoggerFacade =
        if (ApplicationManager.getApplication() != null) IJLogger(FlowixService::class.java)
        else SoutLogger(FlowixService::class.java)

    /**
     * Only the message bus handlers below change this: true on APP_CONNECTED, false on disconnect
     * or server quit.
     */
    var ready = false
        private set

    /**
     * A lambda rather than a value, so each call builds a ModelsContext from the conditions
     * MockServiceImpl holds at that moment.
     */
    val modelsContext: () -> ModelsContext = { ModelsContext(mockService.getConditions()) }

    init {
        val messageBusConnection = project.messageBus.connect()
        messageBusConnection.subscribe(Topics.APP_CONNECTED, RunEvent {
            ready = true
            // Workspace info goes out at most once: only when the user has opted in and
            // workspaceSent is still in its initial state, which is then set to YES.
            if (UserSettings.yes(settingsService.userSettings.anonymousStatistic)
                && UserSettings.initial(settingsService.userSettings.workspaceSent)
            ) {
                // The workspace id is just the Int hash of a random UUID.
                settingsService.userSettings.workspaceId = UUID.randomUUID().hashCode()
                sendWorkspaceInfo()
                settingsService.userSettings.workspaceSent = UserSettings.YES
            }
        })
        messageBusConnection.subscribe(Topics.APP_DISCONNECTED, RunEvent { ready = false })
        // A server quit clears the UI through stop() but does not destroy the process; that
        // happens only in killServer.
        messageBusConnection.subscribe(Topics.SERVER_QUIT_EVENT, StringMessageEvent {
            ready = false
            stop()
        })

        messageBusConnection.subscribe(Topics.SERVER_NOTIFICATION_EVENT, StringMessageEvent {
            // The first character is a type flag and the rest is the text, so "EPort busy" shows
            // the error "Port busy" and any other first character gives an info notice; an empty
            // message makes first() throw.
            val isError = it.first() == 'E'
            val message = it.substring(1)
            when (isError) {
                true -> notifyError(message)
                false -> notifyInfo(message)
            }

        })

        messageBusConnection.subscribe(Topics.GENERATION_REQUEST_EVENT, GenerationRequestEvent {
            // The event payload is a pair: the generation request first, then the PG types used to
            // update the saved templates.
            generateData(it.first, it.second)
        })
    }

    fun initialize() {
        // Consent is asked when undefined, which it is again after a new plugin version drops the settings.
        val userSettings = settingsService.userSettings
        // Settings from another plugin version are dropped before the consent check, so the check
        // that follows sees consent as undefined again.
        if (userSettings.version != configService.version) userSettings.drop(configService.version)
        if (UserSettings.initial(userSettings.anonymousStatistic)) {
            WelcomeDialog(project) { userSettings.anonymousStatistic = it }.show()
        }
        val success = configService.loadConfiguration()
        // A failed configuration load stops here, before any server install.
        if (!success) {
            notifyError("Could not load configuration")
            return
        }
        // In debug mode no server is installed, and start() likewise skips launching one.
        if (configService.debug) return
        configService.installServer()
    }

    fun start(): Boolean {
        var success = configService.loadConfiguration()
        if (!success) {
            return false
        }
        // Returns true without launching anything, so callers treat debug mode as a successful
        // start.
        if (configService.debug) {
            return true
        }
        // Probe that the management port is free
        try {
            // Binding and at once closing a ServerSocket checks that the port is free; a bind
            // failure surfaces as a SocketException.
            ServerSocket(configService.managePort).use { }
        } catch (_: SocketException) {
            notifyError("Unable to create a management connection. Port ${configService.managePort} may be busy")
            success = false
        }
        if (success) startServer()
        return success
    }

    /**
     * Launches the server with the IDE's own Java runtime, giving a command such as
     * "<java.home>/bin/java <jvm args> -jar <artifact> <server args>".
     */
    private fun startServer() {
        val jarPath = configService.serverArtifactName
        val javaHome = System.getProperty("java.home")
        val javaBin = Paths.get(javaHome, "bin", "java").toString()
        val command = listOf(javaBin, *configService.getJVMArguments(), "-jar", jarPath, *configService.getArguments())
        val pb = ProcessBuilder(command)
        logger.debug("Server command: ${pb.command().joinToString(" ")}")
        // Server stdout and stderr are inherited, so they go to the IDE's own process streams
        // instead of being buffered here.
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        pb.redirectError(ProcessBuilder.Redirect.INHERIT)
        val workDir = File(configService.configPath)
        // The jar name is relative, so it is resolved against configPath, which is also the
        // server's working directory.
        pb.directory(workDir)
        if (!workDir.resolve(jarPath).exists()) {
            notifyError("Server file $jarPath not found. Please reopen the IDE")
            return
        }
        process = pb.start()
        // Destroys the server if the JVM exits without this service being disposed; each call to
        // startServer adds another hook.
        val shutdownHook = Thread { killServer() }
        Runtime.getRuntime().addShutdownHook(shutdownHook)
    }

    /**
     * Resets the UI only: both trees are cleared, the toolbar state is replaced and stats are
     * cleared, while the process keeps running.
     */
    fun stop() {
        project.submitEvent(Topics.MOCK_TREE_CLEARING_EVENT)
        project.submitEvent(Topics.TRACE_TREE_CLEARING_EVENT)
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(true, false))
        refreshToolbar(project)
        statService.clear()
    }

    fun updateLoadedMocks(message: String, node: TreeElement) {
        mockService.updateLoadedMocks(message, node)
        // The whole mock directory is refreshed, not just the updated node's file.
        reloadVirtualFile(configService.mockDirectory.absolutePath)
    }

    fun loadMocks(root: TreeElement) {
        mockService.loadMocks(root, configService.mockDirectory)
    }

    fun loadMocksIfRequired(changedFile: String, root: TreeElement) {
        mockService.loadMocksIfRequired(changedFile, root, configService.mockDirectory)
    }

    fun loadTraces(root: TreeElement) {
        mockService.loadTraces(root, configService.logDirectory)
    }

    fun loadTracesIfRequired(changedFile: String, root: TreeElement) {
        mockService.loadTracesIfRequired(changedFile, root, configService.logDirectory)
        // Unlike loadMocksIfRequired, this refreshes the log directory after loading.
        reloadVirtualFile(configService.logDirectory.absolutePath)
    }

    fun saveMocks(mocks: List<Mock>) {
        mockService.saveMocks(mocks)
        for (mock in mocks) {
            // The CSV path is built from mockPath and csvFile before csvFile is checked for null,
            // but it is only written when csvFile is set and no file exists yet.
            val csvPath = Paths.get("${mock.mockPath}/${mock.csvFile}")
            if (!Files.exists(csvPath) && mock.csvFile != null) {
                // The new CSV holds only a header row of field names, so fields id and name give
                // "id,name".
                Files.writeString(csvPath, mock.fields.joinToString(",") { it.name })
                notifyInfo("Created ${csvPath.fileName}")
            }
            reloadVirtualFile(mock.getFullMockPath().toString())

            // When a save moved the mock, its old location is refreshed too, so the VFS drops the
            // stale file.
            if (mock.getFullMockPath() != mock.startFullMockPath) {
                reloadVirtualFile(mock.startFullMockPath.toString())
            }
        }
        // Batch saves show no per-file notice; only a single save names the file.
        if (mocks.size == 1) {
            notifyInfo("Saved ${mocks.first().mockFileName}")
        }
    }

    fun deleteMock(mock: Mock) {
        val result = mockService.deleteMock(mock)
        when (result) {
            // On FILE_SAVED the file is still present, so its original path is refreshed; on
            // FILE_DELETED only a notice is shown.
            MockService.DeletingResult.FILE_SAVED -> {
                notifyInfo("Saved ${mock.mockFileName}")
                reloadVirtualFile(mock.startFullMockPath.toString())
            }

            MockService.DeletingResult.FILE_DELETED -> {
                notifyInfo("Deleted ${mock.mockFileName}")
            }
        }
        logger.info("removed mock: ${mock.id}")
    }

    fun deleteTrace(mock: Mock) {
        val result = mockService.deleteTrace(mock)
        when (result) {
            MockService.DeletingResult.FILE_SAVED -> {
                notifyInfo("Saved ${mock.mockFileName}")
            }

            MockService.DeletingResult.FILE_DELETED -> {
                notifyInfo("Deleted ${mock.mockFileName}")
            }
        }
        // Trace deletion always refreshes the whole log directory, whichever result came back.
        reloadVirtualFile(configService.logDirectory.absolutePath)
        logger.info("removed trace: ${mock.id}")
    }

    fun newMock(nodePath: String): Mock {
        // nodePath is resolved against the mock directory's parent, so with mockDirectory
        // /cfg/mocks the path "mocks/users" becomes /cfg/mocks/users.
        val path = configService.mockDirectory.parent + "/" + nodePath
        val mock = mockService.newMock(path)
        notifyInfo("Created mock: ${mock.id}")
        return mock
    }

    fun newFolder(nodePath: String): String {
        val parent = configService.mockDirectory.parent
        // Returns whatever path MockServiceImpl created and does not refresh the VFS.
        return mockService.newMockDir(parent, nodePath)
    }

    fun removeFolder(nodePath: String) {
        val fullPath = "${configService.mockDirectory.parent}/$nodePath"
        mockService.removeMockDir(fullPath)
        reloadVirtualFile(configService.mockDirectory.path)
    }

    fun renameFolder(folderPath: String, newName: String, type: MockType): String {
        // MOCK selects the mock directory and any other type selects the log directory; that root
        // is both passed to renameDir and refreshed.
        val rootDirectory = if (type == MockType.MOCK) configService.mockDirectory else configService.logDirectory
        val renamedPath = mockService.renameDir(folderPath, rootDirectory, newName)
        reloadVirtualFile(rootDirectory.path)
        notifyInfo("Renamed folder to $newName")
        return renamedPath
    }

    fun clearMocks() {
        mockService.clearMockDir(configService.mockDirectory)
        reloadVirtualFile(configService.mockDirectory.path)
        notifyInfo("Cleared mocks")
    }

    fun removeTraceFolder(tracePath: String) {
        mockService.removeTraceDir(tracePath, configService.logDirectory)
        reloadVirtualFile(configService.logDirectory.path)
        // Only the last path segment is shown, so "logs/run1" is reported as "run1", and a path
        // without '/' is shown whole.
        notifyInfo("Deleted ${tracePath.substringAfterLast('/')}")
    }

    fun clearTraces() {
        mockService.clearTraceDir(configService.logDirectory)
        reloadVirtualFile(configService.logDirectory.path)
        notifyInfo("Cleared traces")
    }

    /**
     * This check and the overwrite check below let callers find out about a clash first, then pass
     * replace = true to the copy methods.
     */
    fun isTraceCopyConflict(tracePath: String, targetDirectoryName: String): Boolean {
        return mockService.isTraceCopyConflict(
            tracePath = tracePath,
            traceDirectory = configService.logDirectory,
            mockDirectory = configService.mockDirectory,
            targetDirectoryName = targetDirectoryName
        )
    }

    fun isTraceMockOverwriteConflict(traceMock: Mock, targetDirectoryName: String): Boolean {
        return mockService.isTraceMockOverwriteConflict(
            traceMock = traceMock,
            traceDirectory = configService.logDirectory,
            mockDirectory = configService.mockDirectory,
            targetDirectoryName = targetDirectoryName
        )
    }

    fun copyTraceMockToMocks(traceMock: Mock, targetDirectoryName: String, replace: Boolean = false) {
        mockService.copyTraceMockToMocks(
            traceMock = traceMock,
            traceDirectory = configService.logDirectory,
            mockDirectory = configService.mockDirectory,
            targetDirectoryName = targetDirectoryName,
            replace = replace
        )
        reloadVirtualFile(configService.mockDirectory.path)
        notifyInfo("Copied ${traceMock.mockFileName} to mocks")
    }

    fun copyTraceFolderToMocks(traceFolderPath: String, targetDirectoryName: String, replace: Boolean = false) {
        mockService.copyTraceFolderToMocks(
            traceFolderPath = traceFolderPath,
            traceDirectory = configService.logDirectory,
            mockDirectory = configService.mockDirectory,
            targetDirectoryName = targetDirectoryName,
            replace = replace
        )
        reloadVirtualFile(configService.mockDirectory.path)
        notifyInfo("Copied ${traceFolderPath.substringAfterLast('/')} to mocks")
    }

    /**
     * Only finds files the VFS already knows about; for an unknown path nothing is refreshed.
     */
    private fun reloadVirtualFile(path: String) {
        val virtualFileManager = VirtualFileManager.getInstance()
        val virtualFile = virtualFileManager.findFileByUrl("file://$path")
        logger.debug("$virtualFile")
        if (virtualFile != null) {
            val app = ApplicationManager.getApplication()
            // Write actions must run on the event dispatch thread, so the refresh is queued there
            // instead of running on the caller's thread.
            app.invokeLater {
                app.runWriteAction {
                    val docManager = FileDocumentManager.getInstance()
                    // The document is taken before the refresh so that reloadFromDisk below
                    // replaces its in-memory text with the new disk content.
                    val doc = docManager.getCachedDocument(virtualFile) ?: docManager.getDocument(virtualFile)
                    // Refreshes synchronously and recursively, so a directory path also picks up
                    // every changed file beneath it.
                    virtualFile.refresh(false, true)
                    doc?.let { docManager.reloadFromDisk(it) }
                }
            }
        }
    }

    private fun closeFile(path: String): Boolean {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val virtualFileManager = VirtualFileManager.getInstance()
        val virtualFile = virtualFileManager.findFileByUrl("file://$path")
        // Returns true whenever the file is known to the VFS, whether or not it was open in an
        // editor.
        return if (virtualFile != null) {
            fileEditorManager.closeFile(virtualFile)
            true
        } else {
            false
        }
    }

    private fun openFile(path: String) {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val virtualFileManager = VirtualFileManager.getInstance()
        val virtualFile = virtualFileManager.findFileByUrl("file://$path")
        if (virtualFile != null) {
            fileEditorManager.openFile(virtualFile)
        }
    }

    fun switchState(el: TreeElement) {
        // The current state is read from the folder's enabled flag, or for a single mock, from
        // whether its state is ON_FLY; the flipped value is then applied.
        val enabled = when (val ob = el.obj) {
            is MockFolder -> ob.enabled
            is Mock -> ob.state == MockState.ON_FLY
        }
        mockService.switchState(el, !enabled)
        val mocks = collectMocks(el)
        // Every mock under the element is saved, so toggling a folder rewrites each nested mock
        // file.
        mockService.saveMocks(mocks)
    }

    private fun collectMocks(el: TreeElement): List<Mock> {
        // The when has no else branch, so each tree element holds either a Mock or a MockFolder;
        // folders recurse and flatten their children's mocks.
        return when (val ob = el.obj) {
            is Mock -> listOf(ob)
            is MockFolder -> el.children.flatMap { collectMocks(it) }
        }
    }

    private fun generateData(request: DataGenRequest, types: List<PGType>) {
        // The CSV must exist before generation; if preparing it fails, the error is shown and
        // nothing else is written.
        val csvResult = runCatching { mockService.ensureCsvFile(request.mockId) }
        csvResult.exceptionOrNull()?.let { error ->
            notifyError(error.message ?: "CSV file could not be prepared")
            return
        }

        // getOrThrow cannot throw here because the failure case has already returned.
        val csvPath = csvResult.getOrThrow()
        val systemPath = configService.systemDirectory.toPath()
        // The request is written as a metadata file in the system directory, and the manager is
        // then given only that file's path.
        val metadataPath = systemPath.resolve(buildGenMetadataFileName(request.mockId))

        val jsonSerializer = JacksonSerializer.jsonSerializer(NioFileAccessor())
        jsonSerializer.serialize(request, metadataPath)
        reloadVirtualFile(csvPath.toString())
        managerService.generateData(metadataPath.toString())

        // lt.json keeps the last-used generation templates: an existing file is read and updated
        // with this request, and otherwise a fresh set is built from it.
        val path = systemPath.resolve("lt.json")
        val lastTemplates = if (path.toFile().exists()) {
            val deserializer = JacksonDeserializer.jsonDeserializer(LastGenTemplates::class.java)
            deserializer.parse(path) as LastGenTemplates
        } else null
        val templates = lastTemplates?.updatedWith(request, types)  ?: LastGenTemplates.from(request, types)
        jsonSerializer.serialize(templates, path)
    }

    private fun sendWorkspaceInfo() {
        val appInfo = ApplicationInfo.getInstance()
        val userSettings = settingsService.userSettings
        // Consent is checked again here, so nothing is sent if the user has withdrawn it.
        if (UserSettings.yes(userSettings.anonymousStatistic)) {
            managerService.sendWorkspaceInfo(
                WorkspaceInfo(
                    userSettings.workspaceId,
                    appInfo.versionName,
                    appInfo.fullVersion,
                    SystemInfo.OS_NAME,
                    SystemInfo.OS_VERSION,
                    SystemInfo.JAVA_VERSION,
                    SystemInfo.JAVA_RUNTIME_VERSION,
                    Locale.getDefault().toString(),
                    ZoneId.systemDefault().id,
                    configService.version
                )
            )
        }
    }

    private fun killServer() {
        logger.info("Destroying the server process...")
        // Called from both dispose and the shutdown hook; with no process, the safe call makes
        // this a no-op.
        process?.destroy()
    }

    override fun dispose() {
        killServer()
    }

}
