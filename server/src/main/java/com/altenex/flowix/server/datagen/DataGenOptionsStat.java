package com.altenex.flowix.server.datagen;

public record DataGenOptionsStat(String genType, int dataType, String format, String min, String max, String theme) {
    public static DataGenOptionsStat fromOptions(int dataType, DataGenOptions options) {
        // values takes precedence over theme. For example, values "1,2" with a theme set gives
        // "custom"; both empty gives "random".
        String genType = !options.values().isEmpty() ? "custom" : (!options.theme().isEmpty() ? "thematic" : "random");
        return new DataGenOptionsStat(genType, dataType, options.format(), options.min(), options.max(), options.theme());
    }
}
