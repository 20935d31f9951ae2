/*
 * Round-trips rows through CsvRowsWriter and CsvRowsParser. It checks that an empty string and a
 * null are written differently and read back as they were, and that a header with no newline
 * yields no rows.
 */
package com.altenex.flowix.server.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altenex.flowix.server.data.CsvRow;
import com.altenex.flowix.server.data.MockField;
import com.altenex.flowix.server.data.MockRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvRowsTest {

    @Test
    void recordedRowsReadBackWithNullAndEmptyApart(@TempDir Path dir) throws IOException {
        // Arrays.asList is used because List.of rejects null elements. The third value holds
        // braces, quotes and a newline, all of which the writer has to quote.
        List<CsvRow> rows = new ArrayList<>(List.of(
                new CsvRow(Arrays.asList("1", "")),
                new CsvRow(Arrays.asList("2", null)),
                new CsvRow(Arrays.asList("3", "{1,2} \"x\"\nline"))));
        var rule = MockRule.builder()
                .fields(List.of(new MockField("id", 0, 1, 23, 4, 0, 0), new MockField("note", 0, 2, 25, -1, 0, 0)))
                .rows(rows)
                .build();
        var csv = dir.resolve("trace.yaml_1.csv");

        new CsvRowsWriter().write(rule, csv);

        // The header comes from the field names. The empty string is written as a pair of quotes,
        // while null is written as nothing after the comma.
        assertTrue(Files.readString(csv).startsWith("id,note\n1,\"\"\n2,\n"));
        assertEquals(rows, new CsvRowsParser().parse(csv));
    }

    @Test
    void headerWithoutNewlineHasNoRows(@TempDir Path dir) throws IOException {
        var csv = Files.writeString(dir.resolve("m.csv"), "id,note");

        // A header alone, without a line break, gives an empty list rather than a row.
        assertEquals(List.of(), new CsvRowsParser().parse(csv));
    }
}
