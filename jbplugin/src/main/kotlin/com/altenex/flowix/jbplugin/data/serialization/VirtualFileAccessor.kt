package com.altenex.flowix.jbplugin.data.serialization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path

/**
 * Reads a file as the IDE holds it: the text of its open document, with unsaved edits, or else the file on
 * disk. Other operations work on the disk.
 */
class VirtualFileAccessor : FileAccessor by NioFileAccessor() {
    override fun getContent(path: Path): String =
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
            ?.let { FileDocumentManager.getInstance().getCachedDocument(it) }
            ?.text
            ?: NioFileAccessor().getContent(path)
}
