/*
 * Single-value counterpart of TemporalRangePicker. It normalizes the stored value through the
 * spec, derives the shared offset from it, and shows one picker, plus an Offset combo box for
 * shared-offset specs. The picker reports every change through setValue, including its initial
 * value.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.internal.TemporalOffsetMode
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBLabel
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JPanel

internal class TemporalValuePicker(private val valueSettings: TemporalValuePickerSettings) : JPanel(FlowLayout(FlowLayout.LEFT, TEMPORAL_PICKER_GROUP_GAP, 0)) {
    private var offset = ""
    private val picker: TemporalPickerControl

    init {
        isOpaque = false
        valueSettings.setValue(valueSettings.spec.normalize(valueSettings.value(), true))
        // selectedOffset takes a min and a max, so the single value is passed as both.
        offset = valueSettings.spec.selectedOffset(valueSettings.value(), valueSettings.value())
        // minValue is true, so an unparsable value falls back to spec.defaultMin.
        picker = createTemporalPickerControl(valueSettings.spec, valueSettings.value(), true, { offset }, valueSettings.setValue)
        add(picker.component)
        if (valueSettings.spec.offsetMode == TemporalOffsetMode.SHARED_OFFSET) {
            val offsetBox = ComboBox(offsetsModel(offset))
            offsetBox.addActionListener {
                offset = offsetBox.selectedItem as String
                picker.updateValue()
            }
            add(boundGroup("Offset", offsetBox))
        }
    }

    fun clear() {
        picker.clear()
        valueSettings.setValue("")
    }

    private fun boundGroup(label: String, component: Component): JPanel {
        val wrapper = JPanel(FlowLayout(FlowLayout.LEFT, TEMPORAL_PICKER_LABEL_GAP, 0))
        wrapper.isOpaque = false
        wrapper.add(JBLabel(label))
        wrapper.add(component)
        return wrapper
    }
}
