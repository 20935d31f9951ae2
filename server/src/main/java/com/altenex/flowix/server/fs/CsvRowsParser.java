package com.altenex.flowix.server.fs;

import com.altenex.flowix.server.data.CsvRow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a mock's CSV file as CsvDataWriter writes it. The first line is the header and is skipped;
 * it may lack its newline (the plugin writes the header alone that way). An unquoted empty cell is
 * NULL, a quoted one ("") an empty string. Quoted cells may hold commas, doubled quotes and line
 * breaks; lines may end with \n or \r\n.
 */
public final class CsvRowsParser {

    public List<CsvRow> parse(Path path) {
        String text;
        try {
            text = Files.readString(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean inQuotes = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i++);
            if (inQuotes) {
                if (c != '"') {
                    cell.append(c);
                } else if (i < text.length() && text.charAt(i) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    inQuotes = false;
                }
            } else if (c == '"') {
                inQuotes = true;
                quoted = true;
            } else if (c == ',' || c == '\n' || c == '\r') {
                record.add(quoted || !cell.isEmpty() ? cell.toString() : null);
                cell.setLength(0);
                quoted = false;
                if (c != ',') {
                    if (c == '\r' && i < text.length() && text.charAt(i) == '\n') {
                        i++;
                    }
                    records.add(record);
                    record = new ArrayList<>();
                }
            } else {
                cell.append(c);
            }
        }
        // The last line counts only when it has content, so a final newline adds no row.
        if (quoted || !cell.isEmpty() || !record.isEmpty()) {
            record.add(quoted || !cell.isEmpty() ? cell.toString() : null);
            records.add(record);
        }
        return records.stream().skip(1).map(CsvRow::new).toList();
    }
}
