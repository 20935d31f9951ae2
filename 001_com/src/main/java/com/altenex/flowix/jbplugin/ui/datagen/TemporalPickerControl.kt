package com.altenex.flowix.jbplugin.ui.datagen

import java.awt.Component
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Handle to one picker's component and actions; time and dateTime return null unless supplied.
 */
internal data class TemporalPickerControl(
    val component: Component,
    val clear: () -> Unit,
    val updateValue: () -> Unit,
    val time: () -> LocalTime? = { null },
    val dateTime: () -> LocalDateTime? = { null },
)
