package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.DialogPanel

/**
 * The generation type chosen for one column, and the flags that show the inputs of that type. The type
 * starts from the saved options: values give CUSTOM, a theme THEMATIC, else RANDOM.
 */
class DataGenStateHolder(options: DataGenOptions, private val panel: () -> DialogPanel) {
    var type: GenType = when {
        options.values.isNotEmpty() -> GenType.CUSTOM
        options.theme.isNotEmpty() -> GenType.THEMATIC
        else -> GenType.RANDOM
    }
        set(value) {
            field = value
            updateFlags()
            // Validation follows the type, so the errors of the inputs just hidden go away.
            panel().validateAll()
        }

    val randomEnabled = AtomicBooleanProperty(type == GenType.RANDOM)
    val valuesEnabled = AtomicBooleanProperty(type == GenType.CUSTOM)
    val themeEnabled = AtomicBooleanProperty(type == GenType.THEMATIC)

    private fun updateFlags() {
        randomEnabled.set(type == GenType.RANDOM)
        valuesEnabled.set(type == GenType.CUSTOM)
        themeEnabled.set(type == GenType.THEMATIC)
    }
}
