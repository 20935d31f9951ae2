/*
 * Per-column generation settings, matched to a mock field by columnName. A non-empty values string
 * makes generators pick from it.
 */
package com.altenex.flowix.server.datagen;

public record DataGenOptions(String columnName,
                             String format,
                             String min,
                             String max,
                             String theme,
                             String values,
                             Boolean allowNulls) {

}
