/*
 * Abstracts the file operations that serialization needs behind one interface; createDirs is
 * shared by default and calls Files.createDirectories.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

interface FileAccessor {
    fun getContent(path: Path): String
    fun createFile(path: String, fileName: String): Path
    fun createDirs(fullPath: String): Path {
        return Files.createDirectories(Paths.get(fullPath))
    }
    fun removeDirsWithContent(path: String)
    fun writeContentToFile(path: Path, content: String)
}
