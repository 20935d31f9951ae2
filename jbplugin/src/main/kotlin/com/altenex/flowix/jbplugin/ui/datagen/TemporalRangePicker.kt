/*
 * Shows a Min picker and a Max picker side by side for one temporal spec, plus an Offset combo box
 * when the spec uses a shared offset. On construction both bounds are normalized through the spec
 * and written back, and the shared offset is derived from them. Then each control is created and
 * immediately reports its value through setMin or setMax. Both controls read the same offset
 * field, so a change in the combo updates both bounds together.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.internal.TemporalOffsetMode
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBLabel
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JPanel

internal class TemporalRangePicker(private val rangeSettings: TemporalRangePickerSettings) : JPanel(FlowLayout(FlowLayout.LEFT, TEMPORAL_PICKER_GROUP_GAP, 0)) {
    private var offset = ""
    private var minPicker: TemporalPickerControl
    private var maxPicker: TemporalPickerControl

    init {
        isOpaque = false
        rangeSettings.setMin(rangeSettings.spec.normalize(rangeSettings.min(), true))
        rangeSettings.setMax(rangeSettings.spec.normalize(rangeSettings.max(), false))
        // offset must be set before the controls are built, because each control calls updateValue
        // during construction and reads the offset through the { offset } lambda.
        offset = rangeSettings.spec.selectedOffset(rangeSettings.min(), rangeSettings.max())
        minPicker = createTemporalPickerControl(rangeSettings.spec, rangeSettings.min(), true, { offset }, rangeSettings.setMin)
        maxPicker = createTemporalPickerControl(rangeSettings.spec, rangeSettings.max(), false, { offset }, rangeSettings.setMax)
        add(boundGroup("Min", minPicker.component))
        add(boundGroup("Max", maxPicker.component))
        if (rangeSettings.spec.offsetMode == TemporalOffsetMode.SHARED_OFFSET) {
            val offsetBox = ComboBox(offsetsModel(offset))
            offsetBox.addActionListener {
                offset = offsetBox.selectedItem as String
                minPicker.updateValue()
                maxPicker.updateValue()
            }
            add(boundGroup("Offset", offsetBox))
        }
    }

    fun clear() {
        minPicker.clear()
        maxPicker.clear()
        // After the pickers are cleared, empty strings are written to the settings directly, so
        // both bounds end empty.
        rangeSettings.setMin("")
        rangeSettings.setMax("")
    }

    private fun boundGroup(label: String, component: Component): JPanel {
        val wrapper = JPanel(FlowLayout(FlowLayout.LEFT, TEMPORAL_PICKER_LABEL_GAP, 0))
        wrapper.isOpaque = false
        wrapper.add(JBLabel(label))
        wrapper.add(component)
        return wrapper
    }
}
