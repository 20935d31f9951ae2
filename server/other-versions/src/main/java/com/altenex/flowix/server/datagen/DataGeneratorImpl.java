/*
 * Turns a column schema into rows of string tokens. For every row, generateRows walks the schema
 * in insertion order, picks a TokenGenerator by the field's Oid and adds one token per column.
 * Per-type generators are cached per field for the length of one call, so state carried between
 * rows lives within that call; value extractors and decorators are built anew for every cell.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class DataGeneratorImpl implements DataGenerator {

    /**
     * Insertion order of this map is the column order of each generated row.
     */
    private final LinkedHashMap<MockField, DataGenOptions> schema;
    private static final Logger LOGGER = Logger.getLogger(DataGeneratorImpl.class.getName());

    @Override
    @SuppressWarnings("LogStatementWithConcatenatedStrings")
    public List<List<String>> generateRows(int size) {
        LOGGER.info("Generation size: " + size);
        // A negative size makes ArrayList throw IllegalArgumentException; 0 returns an empty list.
        List<List<String>> result = new ArrayList<>(size);
        // generator instances are stateful
        // and need to be kept across rows
        Map<MockField, TokenGenerator> generatorMap = new HashMap<>(schema.size());

        for (int i = 0; i < size; i++) {
            List<String> row = new ArrayList<>(schema.size());
            schema.forEach((mockField, dataGenOptions) -> {
                        LOGGER.finest(() -> String.format("Generating column: %s, options: %s", mockField.name(), dataGenOptions));
                        Oid oid = Oid.fromCode(mockField.oid());
                        TokenGenerator generator;

                        // Non-empty values on a simple range or array column select
                        // RangeValuesExtractor or ArrayValuesExtractor, built per cell, never
                        // cached and never wrapped by a decorator.
                        if (oid.isSimpleRange() && !dataGenOptions.values().isEmpty()) {
                            generator = new RangeValuesExtractor(dataGenOptions);
                        } else if (oid.isArray() && !dataGenOptions.values().isEmpty()) {
                            generator = new ArrayValuesExtractor(dataGenOptions);
                        } else {
                            // Without values a base generator is chosen by type, built on a
                            // field's first cell and reused for the rest of this call; a VARCHAR
                            // field gets one StringTokenGenerator given its length.
                            generator = switch (oid) {
                                case CHAR, VARCHAR, BPCHAR ->
                                        generatorMap.computeIfAbsent(
                                                mockField, _mockField ->
                                                        new StringTokenGenerator(oid, dataGenOptions, _mockField.length())
                                        );
                                case TEXT ->
                                        generatorMap.computeIfAbsent(mockField, _mockField -> new StringTokenGenerator(oid, dataGenOptions));
                                // Integer arrays and ranges share NumberTokenGenerator with plain
                                // integers; the decorators below shape its output.
                                case INT2, INT4, INT8, INT2_ARRAY, INT4_ARRAY, INT8_ARRAY, INT4RANGE, INT8RANGE ->
                                        generatorMap.computeIfAbsent(mockField, _mockField -> new NumberTokenGenerator(oid, dataGenOptions));
                                case FLOAT4, FLOAT8, FLOAT4_ARRAY, FLOAT8_ARRAY, NUMRANGE ->
                                        generatorMap.computeIfAbsent(mockField, _mockField -> new FloatingNumTokenGenerator(oid, dataGenOptions));
                                // NUMERIC columns also pass the field's scale and precision to
                                // FloatingNumTokenGenerator.
                                case NUMERIC, NUMERIC_ARRAY ->
                                        generatorMap.computeIfAbsent(
                                                mockField,
                                                _mockField -> new FloatingNumTokenGenerator(oid, dataGenOptions, _mockField.scale(), _mockField.precision())
                                        );
                                case DATE, TIME, TIMETZ, TIMESTAMP, TIMESTAMPTZ ->
                                        generatorMap.computeIfAbsent(mockField, _mockField -> new TimeTokenGenerator(oid, dataGenOptions));
                                case UUID -> generatorMap.computeIfAbsent(mockField, _mockField -> new UUIDTokenGenerator(dataGenOptions));
                                case BOOL -> generatorMap.computeIfAbsent(mockField, _mockField -> new BoolTokenGenerator(dataGenOptions));
                                default ->
                                        generatorMap.computeIfAbsent(mockField, _mockField -> new DefaultTokenGenerator(oid, dataGenOptions));
                            };
                            // A new decorator wraps the cached generator each cell, so an
                            // INT4_ARRAY cell is a fresh ArrayDecorator around the field's shared
                            // NumberTokenGenerator.
                            if (oid.isArray()) {
                                generator = new ArrayDecorator<>(generator);
                            } else if (oid.isSimpleRange()) {
                                generator = new RangeDecorator<>(generator);
                            }
                        }
                        String token = generator.getTokenAsString();
                        row.add(token);
                    }
            );
            result.add(row);
            LOGGER.finest(() -> "Generated data: " + row);
        }

        return result;
    }
}
