/*
 * Wraps one CSV row as a read-only view of its cells.
 */
package com.altenex.flowix.server.data;

import java.util.Collections;
import java.util.List;

public record CsvRow(List<String> values) {

    public CsvRow {
        values = Collections.unmodifiableList(values);
    }

    /**
     * Any index outside the list, negative included, returns null instead of throwing.
     */
    public String getValue(int columnIndex) {
        try {
            return values.get(columnIndex);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public String asString() {
        // Cells are joined with commas and are not quoted.
        return String.join(",", values);
    }

}
