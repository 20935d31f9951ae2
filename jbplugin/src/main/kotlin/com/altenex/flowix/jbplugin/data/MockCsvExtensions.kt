/*
 * Finds the CSV file for a mock in its mockPath directory. When csvFile is unset, it picks the
 * first unused numbered name, and it writes a header of field names if the file is missing.
 */
package com.altenex.flowix.jbplugin.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

fun Mock.ensureCsvFile(): Path {
    // A set csvFile is resolved against mockPath; otherwise the chosen name is stored back on the
    // mock.
    val csvPath = csvFile?.let { Paths.get(mockPath).resolve(it) }
        ?: nextCsvPath(this).also { csvFile = it.fileName.toString() }

    // An existing file is never overwritten; the header is the field names joined by commas.
    if (!Files.exists(csvPath)) {
        Files.writeString(csvPath, fields.joinToString(",") { it.name })
    }

    return csvPath
}

private fun nextCsvPath(mock: Mock): Path {
    // "orders.yaml" gives "orders", and the loop tries orders_1.csv, orders_2.csv and so on until
    // a name is free.
    val baseName = mock.mockFileName.substringBeforeLast(".yaml")
    var id = 1
    var newCsvPath: Path

    do {
        newCsvPath = Paths.get(mock.mockPath, "${baseName}_${id++}.csv")
    } while (Files.exists(newCsvPath))

    return newCsvPath
}
