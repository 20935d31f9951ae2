package com.altenex.flowix.jbplugin.ui.datagen

/**
 * How a column's values are generated: random within min and max, from a Datafaker theme, or from a
 * custom list of values.
 */
enum class GenType {
    RANDOM,
    THEMATIC,
    CUSTOM,
}
