/*
 * Contract for producing a requested number of rows, each a list of string column values.
 */
package com.altenex.flowix.server.datagen;

import java.util.List;

public interface DataGenerator {

    List<List<String>> generateRows(int rowsCount);
}
