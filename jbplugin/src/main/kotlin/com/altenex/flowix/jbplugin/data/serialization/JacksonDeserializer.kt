package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.nio.file.Path

class JacksonDeserializer<T>(private val mapper: ObjectMapper, private val type: Class<T>) : Deserializer<T> {
    /**
     * Null when the file cannot be read or does not hold a T.
     */
    override fun parse(path: Path): T? = runCatching { mapper.readValue(path.toFile(), type) }.getOrNull()

    companion object {
        fun <T> jsonDeserializer(type: Class<T>) = JacksonDeserializer(jacksonObjectMapper(), type)
    }
}
