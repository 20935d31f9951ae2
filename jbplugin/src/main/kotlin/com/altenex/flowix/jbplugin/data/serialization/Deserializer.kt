package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path

/**
 * Reads a T from the file at path; null when the file cannot be read as one.
 */
interface Deserializer<T> {
    fun parse(path: Path): T?
}
