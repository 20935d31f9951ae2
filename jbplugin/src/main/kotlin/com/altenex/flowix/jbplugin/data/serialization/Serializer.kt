package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path

/**
 * Writes obj to the file at path, replacing its content.
 */
interface Serializer {
    fun serialize(obj: Any, path: Path)
}
