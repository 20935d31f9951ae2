package com.altenex.flowix.jbplugin.data

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * The Datafaker themes a text column can be generated from: categories (Faker providers) and their
 * subcategories (the provider's generators), as "category.subcategory" in a request. The list in
 * datagen-themes.json is the output of the server's DataFakerSchemaExtractor, sorted.
 */
object DataGenTheme {
    private val themes: Map<String, List<String>> =
        DataGenTheme::class.java.classLoader.getResourceAsStream("datagen-themes.json")!!
            .use { jacksonObjectMapper().readValue<LinkedHashMap<String, List<String>>>(it) }

    val categories: List<String> = themes.keys.toList()

    /**
     * A new list each call, so a combo box model may change it; empty for an unknown category.
     */
    fun subCategories(category: String): MutableList<String> = themes[category].orEmpty().toMutableList()
}
