/*
 * Declares the operations behind the mocks and traces trees: loading files from a directory into
 * TreeElement nodes, reloading when a changed file concerns that directory, saving, deleting,
 * creating and clearing entries, and copying trace mocks or whole trace folders into the mocks
 * directory. The two conflict checks take the same trace and directory arguments as the two copy
 * calls, whose replace flag defaults to false.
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

    /**
     * Refreshes the mocks tree if the mocks directory has changed
     */
    fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File)

    fun loadTraces(root: TreeElement, logDirectory: File?)

    fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File)

    fun saveMocks(inputMocks: List<Mock>)

    fun deleteMock(mock: Mock): DeletingResult

    fun deleteTrace(mock: Mock): DeletingResult

    /**
     * Returns null when no mock is produced for the given node path.
     */
    fun newMock(nodePath: String): Mock?

    fun newMockDir(parentPath: String, newPath: String): String

    fun removeMockDir(mockPath: String)

    fun clearMockDir(mockDirectory: File)

    fun removeTraceDir(tracePath: String, traceDirectory: File)

    fun clearTraceDir(traceDirectory: File)
    fun isTraceCopyConflict(tracePath: String, traceDirectory: File, mockDirectory: File): Boolean

    fun isTraceMockOverwriteConflict(traceMock: Mock, traceDirectory: File, mockDirectory: File): Boolean

    fun copyTraceMockToMocks(
        traceMock: Mock,
        traceDirectory: File,
        mockDirectory: File,
        replace: Boolean = false
    )

    fun copyTraceFolderToMocks(
        traceFolderPath: String,
        traceDirectory: File,
        mockDirectory: File,
        replace: Boolean = false
    )

    fun switchState(node: TreeElement, enabled: Boolean)

    fun ensureCsvFile(mockId: UUID):  Path

    fun getMockPath(mockId: UUID): String

    fun getConditions(): Map<UUID, String>

    /**
     * The two outcomes reported by deleteMock and deleteTrace: the file was saved, or it was
     * deleted.
     */
    enum class DeletingResult {
        FILE_SAVED, FILE_DELETED
    }

}
