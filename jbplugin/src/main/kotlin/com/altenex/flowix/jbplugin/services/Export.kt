/*
 * Writes query statistics as CSV text to the given path, with a header row and then one row per
 * query.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.data.Query
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import java.nio.file.Path

fun exportStatistic(statistic: List<Query>, filePath: Path) {
    val csvData = buildList {
        add("startTime,endTime,duration,mock,columns,rows,query")
        statistic.forEach {
            // Newlines in the query become the two characters backslash-n, so each query stays on
            // one row.
            add("${it.startTime},${it.endTime},${it.duration},${it.mock},${it.columns},${it.rows},\"${it.query.replace("\n","\\n")}\"".trimIndent())
        }
    }
    NioFileAccessor().writeContentToFile(filePath, csvData.joinToString("\n"))
}
