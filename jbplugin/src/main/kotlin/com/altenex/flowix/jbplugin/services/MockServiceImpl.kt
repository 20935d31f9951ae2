/*
 * Loads mock definitions from YAML files under a mock directory into an in-memory list and into a
 * tree of folder and mock nodes that mirrors the directory layout, then writes edits back through
 * a YAML serializer. Trace directories are read into trees the same way but never enter the
 * in-memory list. Saving, deleting, CSV lookup and condition queries all read that list, so
 * loadMocks or loadMocksIfRequired has to run first. Copy operations map a path under the trace
 * directory to a path under a named folder in the mock directory, with checks for conflicts.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.ensureCsvFile
import com.altenex.flowix.jbplugin.data.serialization.FileAccessor
import com.altenex.flowix.jbplugin.data.serialization.JacksonSerializer
import com.altenex.flowix.jbplugin.data.serialization.MockDeserializer
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import com.altenex.flowix.jbplugin.data.serialization.RawReader
import com.altenex.flowix.jbplugin.data.serialization.Serializer
import com.altenex.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.altenex.flowix.jbplugin.deserializeJson
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.application.ApplicationManager
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Reads YAML through a reader built on the injected fileAccessor, but writes, creates files and
 * removes folders through its own NioFileAccessor.
 */
class MockServiceImpl(private val fileAccessor: FileAccessor) : MockService {

    /**
     * Holds the mocks from the mock directory only. loadMocks and loadMocksIfRequired replace its
     * contents, and saveMocks and deleteMock use it to learn which other mocks share a file.
     */
    private val mocks = mutableListOf<Mock>()

    private val nioFileAccessor = NioFileAccessor()
    private val yamlReader: RawReader = SnakeYamlReader(fileAccessor)
    private val yamlSerializer: Serializer = JacksonSerializer.yamlSerializer(nioFileAccessor)


    /**
     * When no IntelliJ application is running, getApplication returns null, so output falls back
     * to SoutLogger.
     */
    private val log: LoggerFacade =
        if (ApplicationManager.getApplication() != null)
            IJLogger(MockServiceImpl::class.java) else
            SoutLogger(MockServiceImpl::class.java)

    /**
     * The message is a JSON map from mock id to a flag. A mock with true becomes ON_FLY, one with
     * false becomes DISABLED, and one whose id is missing becomes CORRUPTED. Folders are left
     * unchanged.
     */
    override fun updateLoadedMocks(message: String, node: TreeElement) {
        val loaded = message deserializeJson object : TypeReference<Map<UUID, Boolean>>() {}

        walk(node
            , mockRun = { mock ->
                loaded[mock.id].let { isActive ->
                    mock.state = when (isActive) {
                        null -> MockState.CORRUPTED
                        true -> MockState.ON_FLY
                        else -> MockState.DISABLED
                    }
                }
            }
        )
    }

    /**
     * A folder stores the flag and passes it down to every descendant. A mock is set to ON_FLY or
     * DISABLED, which also clears a CORRUPTED state.
     */
    override fun switchState(node: TreeElement, enabled: Boolean) {
        when (val ob = node.obj) {
            is MockFolder -> {
                ob.enabled = enabled
                node.children.forEach { child -> switchState(child, enabled) }
            }

            is Mock -> ob.state = if (enabled) MockState.ON_FLY else MockState.DISABLED
        }
    }

    /**
     * A null directory throws at the !! operator. The root folder gets an empty path, so its
     * first-level folders get paths such as "/a". Every folder starts out enabled.
     */
    override fun loadMocks(root: TreeElement, mockDirectory: File?) {
        val name = mockDirectory!!.name
        root.obj = MockFolder(name, path = "", enabled = true)

        mocks.clear()
        mocks.addAll(fillTree(root, mockDirectory))
    }

    /**
     * Does nothing unless the normalized changed path lies under the mock directory. Otherwise it
     * rebuilds the tree and the list, then restores disabled folders by matching path and disabled
     * mocks by matching id.
     */
    override fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File) {
        val changedPath = Paths.get(changedFile).normalize()
        val mockRoot = Paths.get(mockDirectory.path).normalize()

        if (changedPath.startsWith(mockRoot)) {
            // Both are collected before fillTree clears the children, because the rebuild creates
            // new node objects and would lose these flags.
            val folders = collectFolders(root) { mf -> !mf.enabled }
            val mocksToKeepDisabled = collectMocks(root) { mock -> mock.state == MockState.DISABLED }

            mocks.clear()
            mocks.addAll(fillTree(root, mockDirectory))

            walk(root
                , folderRun = { folder ->
                    folders.any { it.path == folder.path }.let { if (it) folder.enabled = false }
                }
                , mockRun = { mock ->
                    mocksToKeepDisabled.any { it.id == mock.id }.let {
                        if (it) {
                            mock.state = MockState.DISABLED
                            log.debug("loadMock: mock: ${mock.id}, $mock, state: ${mock.state}")
                        }
                    }
                }
            )
        }
    }

    /**
     * Builds the tree and ignores the returned set, so trace mocks never reach the mocks list.
     */
    override fun loadTraces(root: TreeElement, logDirectory: File?) {
        val name = logDirectory!!.name
        root.obj = MockFolder(name, path = "", enabled = true)
        fillTree(root, logDirectory)
    }

    override fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File) {
        val changedPath = Paths.get(changedFile).normalize()
        val traceRoot = Paths.get(logDirectory.path).normalize()

        if (changedPath.startsWith(traceRoot)) {
            fillTree(root, logDirectory)
        }
    }

    /**
     * A null dir returns an empty set and leaves the tree as it is. If listFiles returns null,
     * because the path is not a directory or cannot be read, the root ends up with no children.
     */
    private fun fillTree(root: TreeElement, dir: File?): Set<Mock> {
        if (dir == null) return mutableSetOf()

        root.children.clear()
        val loaded = linkedSetOf<Mock>()
        dir.listFiles()?.forEach { scan(it, loaded, root) }
        return loaded
    }

    /**
     * Expects treeNode to hold a MockFolder, and the cast fails otherwise. Folder paths build up
     * from their parents: "" becomes "/a", then "/a/b". Only files with a .yaml extension, in any
     * letter case, are parsed, so .yml and other files are skipped.
     */
    private fun scan(file: File, loaded: MutableSet<Mock>, treeNode: TreeElement) {
        if (!file.exists()) return

        when {
            file.isDirectory -> {
                val folderPath = (treeNode.obj as MockFolder).path + "/" + file.name
                val newNode = TreeElement(obj = MockFolder(
                    file.name
                    , path = folderPath
                    , enabled = true))
                treeNode.children.add(newNode)
                file.listFiles()?.forEach { scan(it, loaded, newNode) }
            }

            file.extension.equals("yaml", ignoreCase = true) -> {
                val fileMocks = loadMock(file.path)
                loaded.addAll(fileMocks)
                fileMocks.forEach { m ->
                    val node = TreeElement(obj = m)
                    treeNode.children.add(node)
                }
            }
        }
    }

    /**
     * Creates a new MockDeserializer for each call, so every call reads the current state of the
     * file on disk.
     */
    private fun loadMock(path: String): List<Mock> {
        val file = Paths.get(path)
        return MockDeserializer(yamlReader).parse(file)
    }

    /**
     * Each file is rewritten in full. Cached mocks from that file that are not in the input are
     * kept, and the input mocks are appended after them. Example: the cache holds A, B and C in
     * f.yaml and B' is saved, so f.yaml becomes A, C, B'. The mocks list itself is not updated
     * here.
     */
    override fun saveMocks(inputMocks: List<Mock>) {
        inputMocks.forEach { mock -> mock.normalizeForSave() }
        val mocksByFiles = inputMocks.groupBy { m -> m.getFullMockPath() }
        for (pathAndMocks in mocksByFiles) {
            val forSerializing = mocks.filter { m -> m.getFullMockPath() == pathAndMocks.key }.toMutableList()
            forSerializing.removeIf { existing -> pathAndMocks.value.any { it.id == existing.id } }
            forSerializing.addAll(pathAndMocks.value)
            yamlSerializer.serialize(forSerializing, pathAndMocks.key)
            log.info("Saved: ${pathAndMocks.value.map { m -> m.id }}")
        }
    }

    /**
     * Other mocks from the same file are matched by reference (!==), not by id. If none are left,
     * the YAML file is deleted. Otherwise the file is rewritten with only those mocks.
     */
    override fun deleteMock(mock: Mock): MockService.DeletingResult {
        val mocksFromCurrentFile = mocks.filter { m ->
            m.mockPath == mock.mockPath && m.mockFileName == mock.mockFileName && m !== mock
        }
        mocks.remove(mock)

        return if (mocksFromCurrentFile.isEmpty()) {
            Files.delete(mock.getFullMockPath())
            MockService.DeletingResult.FILE_DELETED
        } else {
            yamlSerializer.serialize(mocksFromCurrentFile, mock.getFullMockPath())
            MockService.DeletingResult.FILE_SAVED
        }
    }

    /**
     * Traces are not cached, so the remaining entries come from reading the file again and
     * dropping the entry with the same id.
     */
    override fun deleteTrace(mock: Mock): MockService.DeletingResult {
        val tracesFromCurrentFile = loadMock(mock.getFullMockPath().toString()).filter { m ->
            m.id != mock.id
        }

        return if (tracesFromCurrentFile.isEmpty()) {
            Files.delete(mock.getFullMockPath())
            MockService.DeletingResult.FILE_DELETED
        } else {
            yamlSerializer.serialize(tracesFromCurrentFile, mock.getFullMockPath())
            MockService.DeletingResult.FILE_SAVED
        }
    }

    /**
     * The file name is a timestamp with second precision, so two calls within the same second in
     * the same folder produce the same name. The mock is added to the list before saving, and
     * because saveMocks removes cached entries that share its id before appending it, the mock is
     * written only once.
     */
    override fun newMock(nodePath: String): Mock {
        val fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".yaml"
        val mockPath = nioFileAccessor.createFile(nodePath, fileName)
        val mock = Mock(
            id = UUID.randomUUID()
            , condition = "SELECT 0"
            , name = ""
            , status = null
            , error = null
            , delay = ""
            , mockPath = mockPath.parent.toString()
            , mockFileName = fileName
            , state = MockState.ON_FLY
        )
        mocks.add(mock)
        log.info("Created mock: ${mock.id}")
        saveMocks(listOf(mock))
        return mock
    }


    /**
     * Uses the injected fileAccessor, not the NIO one.
     */
    override fun newMockDir(parentPath: String, newPath: String): String =
        fileAccessor.createDirs("$parentPath/$newPath").toString()


    override fun removeMockDir(mockPath: String) {
        nioFileAccessor.removeDirsWithContent(mockPath)
    }

    /**
     * The new name must be a single path segment. The source must be an existing directory
     * strictly inside the root. The target is a sibling of the source, and an existing target
     * raises FileAlreadyExistsException.
     */
    override fun renameDir(folderPath: String, rootDirectory: File, newName: String): String {
        requireValidFolderName(newName)

        val root = rootDirectory.toPath().toAbsolutePath().normalize()
        val source = resolveTracePath(folderPath, root).toAbsolutePath().normalize()
        require(source.startsWith(root)) { "Folder must be inside ${root.fileName}" }
        require(source != root) { "Root folder cannot be renamed" }
        if (!Files.isDirectory(source)) throw NoSuchFileException(source.toString())

        val target = source.resolveSibling(newName)
        // Renaming to the current name returns without touching the disk.
        if (source == target) return source.toString()
        if (Files.exists(target)) {
            throw FileAlreadyExistsException(target.toString(), null, "A folder named '$newName' already exists")
        }
        return Files.move(source, target).toString()
    }

    /**
     * Deletes every child but keeps the directory itself. The tree and the mocks list are not
     * refreshed here.
     */
    override fun clearMockDir(mockDirectory: File) {
        mockDirectory.listFiles()
            ?.forEach { child -> nioFileAccessor.removeDirsWithContent(child.toString()) }
    }

    /**
     * tracePath is resolved under traceDirectory first; see resolveTracePath.
     */
    override fun removeTraceDir(tracePath: String, traceDirectory: File) {
        val path = traceDirectory.toPath()
        nioFileAccessor.removeDirsWithContent(resolveTracePath(tracePath, path).toString())
    }

    override fun clearTraceDir(traceDirectory: File) {
        traceDirectory.listFiles()
            ?.forEach { child -> nioFileAccessor.removeDirsWithContent(child.toString()) }
    }

    /**
     * Reports a conflict only when the source is a directory. A single trace file always gives
     * false here. It returns true when any entry below the source already exists at the matching
     * target path, or when the target folder itself exists.
     */
    override fun isTraceCopyConflict(
        tracePath: String,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String
    ): Boolean {
        val source = resolveTracePath(tracePath, traceDirectory.toPath())
        val target = copyTarget(source, traceDirectory.toPath(), mockDirectory.toPath(), targetDirectoryName)

        if (Files.isDirectory(source)) {
            Files.walk(source).use { paths ->
                if (paths
                        .filter { it != source }
                        .anyMatch { sourcePath -> Files.exists(target.resolve(source.relativize(sourcePath))) }
                ) {
                    return true
                }
            }
            if (Files.exists(target)) {
                return true
            }
        }

        return false
    }

    /**
     * Returns true only when the target YAML file exists and already contains a mock with the same
     * id.
     */
    override fun isTraceMockOverwriteConflict(
        traceMock: Mock,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String
    ): Boolean {
        val target = copyTarget(
            traceMock.getFullMockPath(),
            traceDirectory.toPath(),
            mockDirectory.toPath(),
            targetDirectoryName
        )

        return Files.exists(target) && loadMock(target.toString()).any { it.id == traceMock.id }
    }

    /**
     * The copy points at the target file. Without replace, an id that is already present raises
     * FileAlreadyExistsException. Otherwise the existing entries minus that id are written,
     * followed by the copy. A CSV named by the trace mock is taken from the trace mock's folder
     * and placed next to the target. With replace it overwrites any existing file; without it, an
     * existing CSV is left alone.
     */
    override fun copyTraceMockToMocks(
        traceMock: Mock,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String,
        replace: Boolean
    ) {
        val target = copyTarget(
            traceMock.getFullMockPath(),
            traceDirectory.toPath(),
            mockDirectory.toPath(),
            targetDirectoryName
        )
        Files.createDirectories(target.parent)

        val copiedMock = traceMock.copy().apply {
            mockPath = target.parent.toString()
            mockFileName = target.fileName.toString()
        }

        if (!replace && Files.exists(target) && loadMock(target.toString()).any { it.id == copiedMock.id }) {
            throw FileAlreadyExistsException(target.toString(), null, "Mock ${copiedMock.id} already exists")
        }

        val mergedMocks = if (Files.exists(target)) {
            loadMock(target.toString())
                .filterNot { it.id == copiedMock.id }
                .plus(copiedMock)
        } else {
            listOf(copiedMock)
        }

        yamlSerializer.serialize(mergedMocks, target)
        traceMock.csvFile?.let { csv ->
            val sourceCsv = Paths.get(traceMock.mockPath).resolve(csv)

            if (Files.exists(sourceCsv)) {
                val targetCsv = target.parent.resolve(csv)

                if (replace) {
                    Files.copy(sourceCsv, targetCsv, StandardCopyOption.REPLACE_EXISTING)
                } else if (!Files.exists(targetCsv)) {
                    Files.copy(sourceCsv, targetCsv)
                }
            }
        }
    }

    /**
     * The walk includes the source itself, which maps to targetRoot. Without replace, Files.copy
     * throws FileAlreadyExistsException at the first file that exists, and files copied before
     * that point remain.
     */
    override fun copyTraceFolderToMocks(
        traceFolderPath: String,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String,
        replace: Boolean
    ) {
        val source = resolveTracePath(traceFolderPath, traceDirectory.toPath())
        val targetRoot = copyTarget(source, traceDirectory.toPath(), mockDirectory.toPath(), targetDirectoryName)

        Files.walk(source).use { paths ->
            paths.forEach { sourcePath ->
                val targetPath = targetRoot.resolve(source.relativize(sourcePath))
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(targetPath)
                } else {
                    Files.createDirectories(targetPath.parent)
                    if (replace) {
                        Files.copy(sourcePath, targetPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                    } else {
                        Files.copy(sourcePath, targetPath)
                    }
                }
            }
        }
    }

    /**
     * Visits the tree in pre-order. folderRun runs before a folder's children, and mockRun runs
     * for mock leaves. Nodes holding any other type are skipped along with their subtrees.
     */
    private fun walk(
        element: TreeElement
        , folderRun: (MockFolder) -> Unit = { }
        , mockRun: (Mock) -> Unit = { }
    ) {
        when (val obj = element.obj) {
            is MockFolder -> {
                folderRun(obj)
                element.children.forEach { walk(it, folderRun, mockRun) }
            }

            is Mock -> mockRun(obj)
        }
    }

    /**
     * Collects matching folders in pre-order. Mock nodes end the descent.
     */
    private fun collectFolders(element: TreeElement, predicate: (MockFolder) -> Boolean): List<MockFolder> {
        val folders = mutableListOf<MockFolder>()

        when (val obj = element.obj) {
            is MockFolder -> {
                if (predicate(obj)) folders.add(obj)
                element.children.forEach { folders.addAll(collectFolders(it, predicate)) }
            }
            is Mock -> {}
        }

        return folders
    }

    /**
     * Collects matching mocks from the leaves, in tree order.
     */
    private fun collectMocks(element: TreeElement, predicate: (Mock) -> Boolean): List<Mock> {
        val result = mutableListOf<Mock>()

        when (val obj = element.obj) {
            is Mock -> if (predicate(obj)) result.add(obj)
            is MockFolder -> element.children.forEach { result.addAll(collectMocks(it, predicate)) }
        }

        return result
    }

    /**
     * Throws IllegalStateException when the id is not in the mocks list.
     */
    override fun getMockPath(mockId: UUID): String =
        mocks.firstOrNull { it.id == mockId }
            ?.let { "${it.mockPath}/${it.csvFile}" }
            ?: throw IllegalStateException("Mock $mockId not found")

    /**
     * The mock is saved only when it had no CSV name before, so that the newly assigned name
     * reaches its YAML file. When a name already existed, nothing is written.
     */
    override fun ensureCsvFile(mockId: UUID): Path {
        val mock = mocks.firstOrNull { it.id == mockId }
            ?: throw IllegalStateException("Mock $mockId not found")
        val csvFileWasBlank = mock.csvFile == null
        val csvPath = mock.ensureCsvFile()
        if (csvFileWasBlank) {
            saveMocks(listOf(mock))
        }
        return csvPath
    }

    /**
     * If two mocks share an id, the later one in the list wins.
     */
    override fun getConditions(): Map<UUID, String> =
        mocks.associate { m -> m.id to m.condition }

    /**
     * Example with trace root /t and mock root /m. The file /t/c/a/x.yaml maps to /m/T/a/x.yaml,
     * the folder /t/c maps to /m/T, and the top-level file /t/x.yaml keeps its name as
     * /m/T/x.yaml.
     */
    private fun copyTarget(
        source: Path,
        traceDirectory: Path,
        mockDirectory: Path,
        targetDirectoryName: String
    ): Path {
        requireValidFolderName(targetDirectoryName)

        val traceRoot = traceDirectory.toAbsolutePath().normalize()
        val mockRoot = mockDirectory.toAbsolutePath().normalize()
        val normalizedSource = source.toAbsolutePath().normalize()
        require(normalizedSource.startsWith(traceRoot)) { "Trace must be inside ${traceRoot.fileName}" }

        val relativeSource = traceRoot.relativize(normalizedSource)
        // The source must lie strictly below the trace root; the root itself has zero name
        // segments and is rejected.
        require(relativeSource.nameCount > 0) { "Trace root cannot be copied" }

        // The first segment below the trace root is dropped; the rest goes under the target directory
        val pathInsideConnection = if (relativeSource.nameCount > 1) {
            relativeSource.subpath(1, relativeSource.nameCount)
        } else if (Files.isDirectory(normalizedSource)) {
            null
        } else {
            relativeSource
        }
        val targetRoot = mockRoot.resolve(targetDirectoryName).normalize()
        val target = pathInsideConnection?.let { targetRoot.resolve(it).normalize() } ?: targetRoot
        // Rejects any target that normalizes to a path outside the mock root.
        require(target.startsWith(mockRoot)) { "Copy target must be inside ${mockRoot.fileName}" }

        return target
    }

    /**
     * An absolute path already under traceDirectory is used as it is. Anything else has one
     * leading "/" removed and is resolved under traceDirectory, so "/c/a" with /t becomes /t/c/a.
     */
    private fun resolveTracePath(tracePath: String, traceDirectory: Path): Path {
        val path = Paths.get(tracePath)
        return if (path.isAbsolute && path.normalize().startsWith(traceDirectory.normalize())) {
            path.normalize()
        } else {
            traceDirectory.resolve(tracePath.removePrefix("/")).normalize()
        }
    }

    /**
     * Rejects blank names, "." and "..", and names that contain either kind of separator. The last
     * check also requires that the name parse to exactly one path segment.
     */
    private fun requireValidFolderName(name: String) {
        require(name.isNotBlank()) { "Folder name cannot be empty" }
        require(name != "." && name != ".." && !name.contains('/') && !name.contains('\\')) {
            "Folder name must be a single path segment"
        }
        require(Paths.get(name).nameCount == 1) { "Folder name must be a single path segment" }
    }
}
