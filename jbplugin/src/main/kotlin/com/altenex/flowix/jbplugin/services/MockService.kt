/*
 * Declares the operations for managing mocks and traces. These cover loading them from directories
 * into a tree of TreeElement nodes, saving and deleting mocks, and creating, renaming and clearing
 * directories. They also cover copying trace mocks or whole trace folders into the mock directory.
 * The two conflict checks take the same trace, directory and target-name arguments as the two copy
 * methods, and both copies accept a replace flag that defaults to false. Mocks are also looked up
 * by UUID to get their path or a CSV file path, and conditions are returned keyed by mock id.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import java.io.File
import java.nio.file.Path
import java.util.UUID

interface MockService {

    fun updateLoadedMocks(message: String, node: TreeElement)

    fun loadMocks(root: TreeElement, mockDirectory: File?)

    fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File)

    fun loadTraces(root: TreeElement, logDirectory: File?)

    fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File)

    fun saveMocks(inputMocks: List<Mock>)

    fun deleteMock(mock: Mock): DeletingResult

    fun deleteTrace(mock: Mock): DeletingResult

    fun newMock(nodePath: String): Mock?

    fun newMockDir(parentPath: String, newPath: String): String

    fun removeMockDir(mockPath: String)

    fun renameDir(folderPath: String, rootDirectory: File, newName: String): String

    fun clearMockDir(mockDirectory: File)

    fun removeTraceDir(tracePath: String, traceDirectory: File)

    fun clearTraceDir(traceDirectory: File)

    fun isTraceCopyConflict(
        tracePath: String,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String,
    ): Boolean

    fun isTraceMockOverwriteConflict(
        traceMock: Mock,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String,
    ): Boolean

    fun copyTraceMockToMocks(
        traceMock: Mock,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String,
        replace: Boolean = false,
    )

    fun copyTraceFolderToMocks(
        traceFolderPath: String,
        traceDirectory: File,
        mockDirectory: File,
        targetDirectoryName: String,
        replace: Boolean = false,
    )

    fun switchState(node: TreeElement, enabled: Boolean)

    fun ensureCsvFile(mockId: UUID): Path

    fun getMockPath(mockId: UUID): String

    fun getConditions(): Map<UUID, String>

    /**
     * Deleting a mock or a trace reports one of these two outcomes.
     */
    enum class DeletingResult {
        FILE_SAVED,
        FILE_DELETED
    }
}
