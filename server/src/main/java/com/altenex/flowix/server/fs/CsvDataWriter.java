package com.altenex.flowix.server.fs;

import com.altenex.flowix.server.data.MockField;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes a mock's CSV file: a header line of the field names, then one line per row, each line
 * ending with a newline. The file is replaced. A NULL cell is written as nothing (a,,c) and an empty
 * string as two quotes (a,"",c), so CsvRowsParser reads both back apart. Cells holding a comma, a
 * quote or a line break are quoted, inner quotes doubled.
 */
public final class CsvDataWriter implements Closeable {

    private final BufferedWriter writer;

    public CsvDataWriter(List<MockField> fields, Path path) throws IOException {
        this.writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
        writeRow(fields.stream().map(MockField::name).toList());
    }

    public void writeRow(List<String> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(cell(values.get(i)));
        }
        writer.write('\n');
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    private static String cell(String value) {
        if (value == null) {
            return "";
        }
        if (value.isEmpty() || value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }
}
