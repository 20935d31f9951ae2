/*
 * Implements FileAccessor with java.nio.file.Files and reads and writes whole files as UTF-8 text.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class NioFileAccessor: FileAccessor {
    override fun getContent(path: Path): String {
        return Files.readString(path)
    }

    override fun createFile(path: String, fileName: String): Path {
        // Throws FileAlreadyExistsException if the file already exists, and does not create
        // missing parent directories.
        return Files.createFile(Paths.get(path).resolve(fileName))
    }

    override fun writeContentToFile(path: Path, content: String) {
        Files.writeString(path, content)
    }

    override fun removeDirsWithContent(path: String) {
        // Files.walk includes the starting path, so the directory itself is deleted last; a
        // missing path throws NoSuchFileException.
        Paths.get(path)
            .let {
                // Reverse order so that children are deleted before their directories
                Files.walk(it).use { paths ->
                    paths.sorted { p1, p2 -> -p1.compareTo(p2) }.forEach { path -> Files.delete(path) }
                }
            }
    }
}
