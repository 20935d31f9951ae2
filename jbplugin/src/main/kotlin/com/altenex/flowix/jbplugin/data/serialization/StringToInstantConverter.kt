/*
 * Jackson converter that parses ISO-8601 instant text into an Instant; null stays null and
 * malformed text throws.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter
import java.time.Instant

class StringToInstantConverter: StdConverter<String?, Instant?>() {
    override fun convert(value: String?): Instant? = value?.let { Instant.parse(value) }
}
