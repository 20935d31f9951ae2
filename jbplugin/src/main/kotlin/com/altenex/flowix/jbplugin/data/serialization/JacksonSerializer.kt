/*
 * Turns any object into text with a Jackson mapper and gives that text to a FileAccessor, which
 * writes it to the path. The companion builds the YAML and the indented JSON variants.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.nio.file.Path

class JacksonSerializer(private val mapper: ObjectMapper, private val fileAccessor: FileAccessor) : Serializer {
    override fun serialize(obj: Any, path: Path) {
        // The whole text is built before anything is written, so a mapping failure throws and
        // leaves the file unchanged.
        fileAccessor.writeContentToFile(path, mapper.writeValueAsString(obj))
    }

    companion object {
        /**
         * Mock files: a YAML list of mocks, as the server reads them; long conditions stay on one line.
         */
        fun yamlSerializer(fileAccessor: FileAccessor) = JacksonSerializer(
            YAMLMapper().disable(YAMLGenerator.Feature.SPLIT_LINES).registerKotlinModule(),
            fileAccessor
        )

        /**
         * Pretty-printed JSON; jacksonObjectMapper already includes Kotlin support.
         */
        fun jsonSerializer(fileAccessor: FileAccessor) =
            JacksonSerializer(jacksonObjectMapper().enable(SerializationFeature.INDENT_OUTPUT), fileAccessor)
    }
}
