package com.altenex.flowix.jbplugin.data.serialization

import org.yaml.snakeyaml.Yaml
import java.nio.file.Path

/**
 * Reads a YAML file, its content taken through the file accessor.
 */
class SnakeYamlReader(private val fileAccessor: FileAccessor) : RawReader {
    override fun read(path: Path): Any? = Yaml().load(fileAccessor.getContent(path))
}
