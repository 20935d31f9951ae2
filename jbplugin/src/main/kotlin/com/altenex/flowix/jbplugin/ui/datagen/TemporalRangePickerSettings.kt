/*
 * Holds a spec plus the getter and setter lambdas through which TemporalRangePicker reads and
 * writes both bound strings.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.internal.TemporalTypeSpec

internal data class TemporalRangePickerSettings(
    val spec: TemporalTypeSpec,
    val min: () -> String,
    val setMin: (String) -> Unit,
    val max: () -> String,
    val setMax: (String) -> Unit,
)
