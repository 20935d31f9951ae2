package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path

/**
 * Reads a file into plain maps, lists and scalars; null for an empty file.
 */
interface RawReader {
    fun read(path: Path): Any?
}
