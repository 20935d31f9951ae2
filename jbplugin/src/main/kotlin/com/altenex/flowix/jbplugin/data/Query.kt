/*
 * Holds one recorded query run with its timing and result dimensions, read by Jackson with both
 * times converted from strings; duration renders the gap between them as text.
 */
package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.data.serialization.StringToInstantConverter
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.time.Duration
import java.time.Instant
import java.util.UUID

data class Query(
    val query: String,
    val mock: UUID?,
    @get:JsonDeserialize(converter = StringToInstantConverter::class) val startTime: Instant,
    @get:JsonDeserialize(converter = StringToInstantConverter::class) val endTime: Instant,
    val columns: Int,
    val rows: Int
) {
    /**
     * Recomputed on every read from the two instants rather than stored.
     */
    val duration: String
        get() = endTime.formatElapsedSince(startTime)

    // Formats the time elapsed from [other] to this instant, e.g. "1h 2m 3s 4ms 5μs".
    private fun Instant.formatElapsedSince(other: Instant): String {
        val duration = Duration.between(other, this)
        return run {
            java.lang.StringBuilder().run {
                // Hour, minute and second parts are left out when zero; toHoursPart excludes whole
                // days.
                if (duration.toHoursPart() > 0) {
                    append(duration.toHoursPart().toString() + "h ")
                }
                if (duration.toMinutesPart() > 0) {
                    append(duration.toMinutesPart().toString() + "m ")
                }
                if (duration.toSecondsPart() > 0) {
                    append(duration.toSecondsPart().toString() + "s ")
                }
                // Milliseconds and microseconds are always written, so 61.5 seconds gives "1m 1s
                // 500ms 0μs".
                append(duration.toMillisPart().toString() + "ms ")
                // Keeps only microseconds within the millisecond, e.g. 1,234,567 ns gives 234.
                append((duration.toNanosPart() % 1000000 / 1000).toString() + "μs")
            }
        }.toString()
    }
}
