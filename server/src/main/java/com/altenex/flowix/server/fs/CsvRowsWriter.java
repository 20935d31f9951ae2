package com.altenex.flowix.server.fs;

import com.altenex.flowix.server.data.CsvRow;
import com.altenex.flowix.server.data.MockRule;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes a recorded rule's fields and rows to a CSV file in the format of CsvDataWriter.
 */
public final class CsvRowsWriter {

    public void write(MockRule mockRule, Path path) throws IOException {
        try (var writer = new CsvDataWriter(mockRule.getFields(), path)) {
            for (CsvRow row : mockRule.getRows()) {
                writer.writeRow(row.values());
            }
        }
    }
}
