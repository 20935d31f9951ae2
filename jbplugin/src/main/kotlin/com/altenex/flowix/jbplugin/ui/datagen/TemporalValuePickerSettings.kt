/*
 * Holds a spec plus the getter and setter through which TemporalValuePicker reads and writes its
 * single value string.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.internal.TemporalTypeSpec

internal data class TemporalValuePickerSettings(
    val spec: TemporalTypeSpec,
    val value: () -> String,
    val setValue: (String) -> Unit,
)
