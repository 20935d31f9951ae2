/*
 * Builds a table of random test data as strings, one inner list per row and one cell per schema
 * column. For each cell it reads the column's PostgreSQL type code and picks a generator. Range
 * and array columns that have listed values use an extractor, and that extractor's output is used
 * as is. Other columns use a type-specific generator that is cached per field for the whole call
 * and reused across rows. Array and range types get a fresh decorator around that cached
 * generator. A cell's string may be null when a generator yields no value.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.data.MockField;
import com.altenex.flowix.server.postgresql.Oid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class DataGeneratorImpl implements DataGenerator {

    private static final Logger LOGGER = Logger.getLogger(DataGeneratorImpl.class.getName());

    /**
     * The map's iteration order fixes the column order of every generated row; each value carries
     * the options for its column.
     */
    private final LinkedHashMap<MockField, DataGenOptions> schema;
    private final boolean trimTheme;

    /**
     * trimTheme reaches only the CHAR, VARCHAR and BPCHAR generators, where it lets themed text be
     * cut to the field length.
     */
    public DataGeneratorImpl(LinkedHashMap<MockField, DataGenOptions> schema, boolean trimTheme) {
        this.schema = schema;
        this.trimTheme = trimTheme;
    }

    /**
     * Themed text is never trimmed when built through this constructor.
     */
    public DataGeneratorImpl(LinkedHashMap<MockField, DataGenOptions> schema) {
        this.schema = schema;
        this.trimTheme = false;
    }

    @Override
    public List<List<String>> generateRows(final int size) {
        // A size of 0 returns an empty list; a negative size makes the ArrayList constructor throw
        // IllegalArgumentException.
        LOGGER.info("Generation size: " + size);
        // Generate row
        List<List<String>> result = new ArrayList<>(size);
        // The cache is local to this call, so generators keep their state across rows of one call
        // but never between calls. It is keyed by MockField, so fields that compare equal share
        // one generator.
        Map<MockField, TokenGenerator> generatorMap = new HashMap<>(schema.size());
        for (int i = 0; i < size; i++) {
            List<String> row = new ArrayList<>(schema.size());

            schema.forEach((mockField, dataGenOptions) -> {
                LOGGER.finest(() -> String.format("Generating column: %s, options: %s", mockField.name(), dataGenOptions));
                Oid oid = Oid.fromCode(mockField.oid());
                TokenGenerator generator;
                // Listed values for a range or array column bypass the typed generators and
                // decorators, and a new extractor is built for each cell.
                if (oid.isSimpleRange() && !dataGenOptions.values().isEmpty()) {
                    generator = new RangeValuesExtractor(dataGenOptions);
                } else if (oid.isArray() && !dataGenOptions.values().isEmpty()) {
                    generator = new ArrayValuesExtractor(dataGenOptions);
                } else {
                    generator = switch (oid) {
                        // Only the fixed-length and varying character types get the field length
                        // and trimTheme; TEXT uses the constructor without a length.
                        case CHAR, VARCHAR, BPCHAR -> generatorMap.computeIfAbsent(mockField, mf -> new StringTokenGenerator(oid, dataGenOptions, trimTheme, mf.length()));
                        case TEXT -> generatorMap.computeIfAbsent(mockField, mf -> new StringTokenGenerator(oid, dataGenOptions));
                        // Array and range codes share one generator with their element type, which
                        // maps them back to INT2, INT4 or INT8 for its default bounds.
                        case INT2, INT4, INT8,
                                INT2_ARRAY, INT4_ARRAY, INT8_ARRAY,
                                INT4RANGE, INT8RANGE -> generatorMap.computeIfAbsent(mockField, mf -> new NumberTokenGenerator(oid, dataGenOptions));
                        case FLOAT4, FLOAT8, FLOAT4_ARRAY, FLOAT8_ARRAY, NUMRANGE -> generatorMap.computeIfAbsent(mockField, mf -> new FloatingNumTokenGenerator(oid, dataGenOptions));
                        case NUMERIC, NUMERIC_ARRAY -> generatorMap.computeIfAbsent(mockField, mf -> new FloatingNumTokenGenerator(oid, dataGenOptions, mf.scale(), mf.precision()));
                        case DATE, TIME, TIMETZ, TIMESTAMP, TIMESTAMPTZ -> generatorMap.computeIfAbsent(mockField, mf -> new TimeTokenGenerator(oid, dataGenOptions));
                        case UUID -> generatorMap.computeIfAbsent(mockField, mf -> new UUIDTokenGenerator(dataGenOptions));
                        case BOOL -> generatorMap.computeIfAbsent(mockField, mf -> new BoolTokenGenerator(dataGenOptions));
                        default -> generatorMap.computeIfAbsent(mockField, mf -> new DefaultTokenGenerator(oid, dataGenOptions));
                    };
                    // The wrapper is rebuilt per cell around the cached generator, so caching
                    // still applies to the element generator.
                    if (oid.isArray()) {
                        generator = new ArrayDecorator<>(generator);
                    } else if (oid.isSimpleRange()) {
                        generator = new RangeDecorator<>(generator);
                    }
                }
                row.add(generator.getTokenAsString());
            });

            result.add(row);
            LOGGER.finest(() -> "Generated data: " + row);
        }
        return result;
    }
}
