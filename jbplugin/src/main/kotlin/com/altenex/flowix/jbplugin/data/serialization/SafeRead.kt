package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.notifyError
import java.nio.file.Path

/**
 * The file as a map, or null (with an error notification) when it cannot be read or is no map.
 */
@Suppress("UNCHECKED_CAST")
fun safeReadMap(reader: RawReader, path: Path): Map<String, *>? =
    runCatching { reader.read(path) as Map<String, *> }
        .onFailure { notifyError("Failed to read ${path.fileName}: ${it.message}") }
        .getOrNull()

/**
 * The file as a list of maps; null for an empty file, or (with an error notification) when it cannot be read
 * or is no list. Entries that are not maps are left out.
 */
@Suppress("UNCHECKED_CAST")
fun safeReadMultiMap(reader: RawReader, path: Path): List<Map<String, *>>? =
    runCatching { (reader.read(path) as List<*>?)?.filterIsInstance<Map<String, *>>() }
        .onFailure { notifyError("Failed to read ${path.fileName}: ${it.message}") }
        .getOrNull()

/**
 * The map under key; an empty map when it is missing or no map.
 */
@Suppress("UNCHECKED_CAST")
fun safeReadSubMap(map: Map<String, *>, key: String): Map<String, *> = map[key] as? Map<String, *> ?: emptyMap<String, Any?>()

/**
 * The list under key with each item as text; null when it is missing or no list.
 */
fun safeReadSubList(map: Map<String, *>, key: String): List<String>? = (map[key] as? List<*>)?.map { it.toString() }
