/*
 * Builds date, time and date-time editors from the LGoodDatePicker library for a TemporalTypeSpec
 * and wraps each in a TemporalPickerControl, which TemporalRangePicker and TemporalValuePicker
 * drive. Each factory seeds its picker from the incoming string. If that string does not parse, it
 * uses the spec's default min or max instead. It then registers a change listener that formats the
 * picked value through the spec and passes it to onValueChanged. Time and date-time values are
 * joined with the offset supplier when the spec uses a shared offset. The remaining helpers fix
 * the sizes of the text fields and buttons and map IDE theme colors onto the library settings.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.internal.TemporalKind
import com.altenex.flowix.jbplugin.internal.TemporalOffsetMode
import com.altenex.flowix.jbplugin.internal.TemporalTypeSpec
import com.altenex.flowix.jbplugin.internal.formatOffset
import com.github.lgooddatepicker.components.DatePicker
import com.github.lgooddatepicker.components.DatePickerSettings
import com.github.lgooddatepicker.components.DateTimePicker
import com.github.lgooddatepicker.components.TimePicker
import com.github.lgooddatepicker.components.TimePickerSettings
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Dimension
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import javax.swing.JButton
import javax.swing.JTextField

/**
 * Handle returned by every factory: the Swing component to place, a clear action, and updateValue,
 * which re-reads the picker and pushes out the formatted string. Only the time picker supplies
 * time, and only the date-time picker supplies dateTime. Otherwise they return null, which
 * formatTemporalValue turns into no value.
 */
internal data class TemporalPickerControl(
    val component: Component,
    val clear: () -> Unit,
    val updateValue: () -> Unit,
    val time: () -> LocalTime? = { null },
    val dateTime: () -> LocalDateTime? = { null },
)

/**
 * Horizontal gap between the groups laid out by TemporalRangePicker and TemporalValuePicker.
 * TEMPORAL_PICKER_LABEL_GAP separates a label from its component inside one group.
 */
const val TEMPORAL_PICKER_GROUP_GAP: Int = 20

const val TEMPORAL_PICKER_LABEL_GAP: Int = 4

private const val DATE_TEXT_FIELD_WIDTH: Int = 90

private const val TIME_TEXT_FIELD_WIDTH: Int = 70

private const val PICKER_BUTTON_GAP: Int = 2

private const val PICKER_BUTTON_WIDTH: Int = 30

/**
 * Grid step for offsetsModel: minutes -720..840 in steps of 30 give 53 entries.
 */
private const val OFFSET_STEP_MINUTES: Int = 30

/**
 * Dispatches on spec.kind. When value does not parse, minValue chooses spec.defaultMin rather than
 * spec.defaultMax as the fallback. offset is called on every update, so a caller can change the
 * offset later and then call updateValue. The returned control has already reported its initial
 * value through onValueChanged.
 */
internal fun createTemporalPickerControl(
    spec: TemporalTypeSpec,
    value: String,
    minValue: Boolean,
    offset: () -> String,
    onValueChanged: (String) -> Unit,
): TemporalPickerControl {
    return when (spec.kind) {
        TemporalKind.DATE -> createDatePicker(spec, value, minValue, onValueChanged)
        TemporalKind.TIME -> createTimePicker(spec, value, minValue, offset, onValueChanged)
        TemporalKind.DATE_TIME -> createDateTimePicker(spec, value, minValue, offset, onValueChanged)
    }
}

/**
 * Preselects selectedOffset in the model, and distinct drops any repeated strings so each offset
 * is listed once. Appending an off-grid value keeps the current offset selectable instead of
 * losing it.
 */
fun offsetsModel(selectedOffset: String): CollectionComboBoxModel<String> {
    // Offsets from UTC-12:00 to UTC+14:00, plus the selected one if it is not on the grid
    return CollectionComboBoxModel(
        (-720..840 step OFFSET_STEP_MINUTES)
            .map(::formatOffset)
            .let { offsets ->
                if (offsets.contains(selectedOffset)) offsets else offsets + selectedOffset
            }
            .distinct(),
        selectedOffset
    )
}

private fun createDatePicker(
    spec: TemporalTypeSpec,
    value: String,
    minValue: Boolean,
    onValueChanged: (String) -> Unit,
): TemporalPickerControl {
    // lateinit breaks the cycle between the listener, which calls control, and control, which
    // needs the finished picker. A read before the assignment below would throw
    // UninitializedPropertyAccessException.
    lateinit var control: TemporalPickerControl
    val picker = DatePicker(datePickerSettings(spec)).apply {
        compactControls()
        // getOrDefault takes an already computed argument, so defaultDate runs, and must parse,
        // even when value parses. A default that fails to parse throws out of this factory.
        setDate(runCatching { spec.parseDate(value) }.getOrDefault(defaultDate(spec, minValue)))
        // Registered after setDate so the initial date fires no event while control is still
        // unassigned; the updateValue call below pushes that value instead.
        addDateChangeListener {
            control.updateValue()
        }
    }
    // A null date, for example after clear, is reported as an empty string.
    control = TemporalPickerControl(
        component = picker,
        clear = picker::clear,
        updateValue = { onValueChanged(picker.date?.let(spec::format).orEmpty()) },
    )
    control.updateValue()
    return control
}

private fun createTimePicker(
    spec: TemporalTypeSpec,
    value: String,
    minValue: Boolean,
    offset: () -> String,
    onValueChanged: (String) -> Unit,
): TemporalPickerControl {
    lateinit var control: TemporalPickerControl
    val picker = TimePicker(timePickerSettings(spec)).apply {
        compactControls()
        // defaultTime already falls back to the spec default, so no runCatching is needed here.
        setTime(defaultTime(spec, value, minValue))
        addTimeChangeListener {
            control.updateValue()
        }
    }
    // The updateValue lambda reads control, which is assigned by this same statement, but the
    // lambda is only invoked afterwards. offset() is fetched per call, so a changed shared offset
    // takes effect on the next update.
    control = TemporalPickerControl(
        component = picker,
        clear = picker::clear,
        updateValue = { onValueChanged(formatTemporalValue(spec, control, offset()).orEmpty()) },
        time = { picker.time },
    )
    control.updateValue()
    return control
}

private fun createDateTimePicker(
    spec: TemporalTypeSpec,
    value: String,
    minValue: Boolean,
    offset: () -> String,
    onValueChanged: (String) -> Unit,
): TemporalPickerControl {
    lateinit var control: TemporalPickerControl
    val picker = DateTimePicker(datePickerSettings(spec), timePickerSettings(spec)).apply {
        compactControls()
        // The permissive setter fills both the date part and the time part from the seeded value.
        setDateTimePermissive(defaultDateTime(spec, value, minValue))
        addDateTimeChangeListener {
            control.updateValue()
        }
    }
    // dateTimeStrict yields null unless both the date and time parts are set, so a half-filled
    // picker reports an empty string.
    control = TemporalPickerControl(
        component = picker,
        clear = picker::clear,
        updateValue = { onValueChanged(formatTemporalValue(spec, control, offset()).orEmpty()) },
        dateTime = { picker.dateTimeStrict },
    )
    control.updateValue()
    return control
}

/**
 * Shared by the time and date-time controls. With SHARED_OFFSET the picker holds only a local
 * value, and spec.format joins it with the offset string. Otherwise the local value is formatted
 * alone. A null picked value yields null, which callers turn into an empty string.
 */
private fun formatTemporalValue(
    spec: TemporalTypeSpec,
    control: TemporalPickerControl,
    offset: String,
): String? {
    return when (spec.kind) {
        // Date controls format in their own updateValue, so this branch only keeps the when
        // exhaustive and gives null.
        TemporalKind.DATE -> null
        TemporalKind.TIME -> control.time()?.let { time ->
            if (spec.offsetMode == TemporalOffsetMode.SHARED_OFFSET) spec.format(time, offset) else spec.format(time)
        }
        TemporalKind.DATE_TIME -> control.dateTime()?.let { dateTime ->
            if (spec.offsetMode == TemporalOffsetMode.SHARED_OFFSET) spec.format(dateTime, offset) else spec.format(dateTime)
        }
    }
}

/**
 * Parses the chosen default bound with no fallback, so an unparsable default throws.
 */
private fun defaultDate(spec: TemporalTypeSpec, minValue: Boolean): LocalDate {
    return spec.parseDate(if (minValue) spec.defaultMin else spec.defaultMax)
}

private fun defaultTime(spec: TemporalTypeSpec, value: String, minValue: Boolean): LocalTime {
    return if (spec.offsetMode == TemporalOffsetMode.SHARED_OFFSET) {
        // The stored string carries an offset that the picker cannot show. toLocalTime keeps only
        // the clock time, so an OffsetTime of 10:30 at +02:00 becomes 10:30, and the offset is
        // held by the separate offset selection.
        runCatching { spec.parseOffsetTime(value).toLocalTime() }
            .getOrElse {
                // This fallback is not wrapped, so if the default bound also fails to parse the
                // exception propagates.
                spec.parseOffsetTime(if (minValue) spec.defaultMin else spec.defaultMax).toLocalTime()
            }
    } else {
        runCatching { spec.parseTime(value) }
            .getOrElse { spec.parseTime(if (minValue) spec.defaultMin else spec.defaultMax) }
    }
}

private fun defaultDateTime(spec: TemporalTypeSpec, value: String, minValue: Boolean): LocalDateTime {
    return if (spec.offsetMode == TemporalOffsetMode.SHARED_OFFSET) {
        // Same pattern as defaultTime: toLocalDateTime drops the offset, and the chosen default
        // bound is used when value does not parse.
        runCatching { spec.parseOffsetDateTime(value).toLocalDateTime() }
            .getOrElse {
                spec.parseOffsetDateTime(if (minValue) spec.defaultMin else spec.defaultMax).toLocalDateTime()
            }
    } else {
        runCatching { spec.parseDateTime(value) }
            .getOrElse { spec.parseDateTime(if (minValue) spec.defaultMin else spec.defaultMax) }
    }
}

private fun datePickerSettings(spec: TemporalTypeSpec): DatePickerSettings {
    return DatePickerSettings().apply {
        setColor()
        setFormatForDatesCommonEra(spec.datePickerFormat)
        // Dates before the common era use the same pattern, so both eras display alike.
        setFormatForDatesBeforeCommonEra(spec.datePickerFormat)
        sizeTextFieldMinimumWidth = DATE_TEXT_FIELD_WIDTH
        // false keeps DATE_TEXT_FIELD_WIDTH even when the library's computed default width would
        // be larger.
        setSizeTextFieldMinimumWidthDefaultOverride(false)
        gapBeforeButtonPixels = PICKER_BUTTON_GAP
    }
}

private fun timePickerSettings(spec: TemporalTypeSpec): TimePickerSettings {
    return TimePickerSettings().apply {
        setColor()
        // use24HourClockFormat also resets the display and menu formats, so it must come before
        // the two calls that apply spec.timePickerFormat. In the reverse order the spec format
        // would be overwritten.
        use24HourClockFormat()
        setFormatForDisplayTime(spec.timePickerFormat)
        setFormatForMenuTimes(spec.timePickerFormat)
        sizeTextFieldMinimumWidth = TIME_TEXT_FIELD_WIDTH
        setSizeTextFieldMinimumWidthDefaultOverride(false)
        // Matches the width that compactPickerButton pins on the component, so the settings and
        // the button agree.
        minimumToggleTimeMenuButtonWidthInPixels = PICKER_BUTTON_WIDTH
        gapBeforeButtonPixels = PICKER_BUTTON_GAP
    }
}

/**
 * Pins the sizes of the picker's own text field and toggle button, since the settings only set
 * minimums.
 */
private fun DatePicker.compactControls() {
    componentDateTextField.compactPickerTextField(DATE_TEXT_FIELD_WIDTH)
    componentToggleCalendarButton.compactPickerButton()
}

private fun TimePicker.compactControls() {
    componentTimeTextField.compactPickerTextField(TIME_TEXT_FIELD_WIDTH)
    componentToggleTimeMenuButton.compactPickerButton()
}

/**
 * A DateTimePicker contains a DatePicker and a TimePicker, and each one is compacted with its own
 * text field width.
 */
private fun DateTimePicker.compactControls() {
    datePicker.compactControls()
    timePicker.compactControls()
}

/**
 * Removes the border and pins the preferred, minimum and maximum size to the given width at the
 * current preferred height, so the layout can neither stretch nor shrink the field. preferredSize
 * is read before it is replaced, so the height still comes from the field itself.
 */
private fun JTextField.compactPickerTextField(width: Int) {
    border = null
    Dimension(width, preferredSize.height).also {
        preferredSize = it
        minimumSize = it
        maximumSize = it
    }
}

/**
 * Pins the toggle button to PICKER_BUTTON_WIDTH at its existing preferred height.
 */
private fun JButton.compactPickerButton() {
    Dimension(PICKER_BUTTON_WIDTH, preferredSize.height).also {
        preferredSize = it
        minimumSize = it
        maximumSize = it
    }
}

/**
 * Maps IDE theme colors onto the text field and the calendar popup. Valid, invalid and
 * disallowed-empty states share one background and one text color, so the field does not change
 * color on bad input.
 */
private fun DatePickerSettings.setColor() {
    val textFieldBackground = UIUtil.getTextFieldBackground()
    val textFieldForeground = UIUtil.getTextFieldForeground()
    val panelBackground = UIUtil.getPanelBackground()
    val labelForeground = UIUtil.getLabelForeground()
    val selectionBackground = UIUtil.getListSelectionBackground(true)
    val hoverLabelBackground = selectionBackground
    // Uses the theme's table selection color when the theme defines it, otherwise the light or
    // dark fallback given to JBColor.
    val selectedDateBackground = JBColor.namedColor(
        "Table.selectionBackground",
        JBColor(0x4B6EAF, 0x2F65CA)
    )

    setColor(DatePickerSettings.DateArea.TextFieldBackgroundValidDate, textFieldBackground)
    setColor(DatePickerSettings.DateArea.TextFieldBackgroundInvalidDate, textFieldBackground)
    setColor(DatePickerSettings.DateArea.TextFieldBackgroundDisallowedEmptyDate, textFieldBackground)
    setColor(DatePickerSettings.DateArea.DatePickerTextValidDate, textFieldForeground)
    setColor(DatePickerSettings.DateArea.DatePickerTextInvalidDate, textFieldForeground)
    setColor(DatePickerSettings.DateArea.BackgroundOverallCalendarPanel, panelBackground)
    setColor(DatePickerSettings.DateArea.BackgroundMonthAndYearMenuLabels, panelBackground)
    setColor(DatePickerSettings.DateArea.BackgroundMonthAndYearNavigationButtons, panelBackground)
    setColor(DatePickerSettings.DateArea.BackgroundCalendarPanelLabelsOnHover, hoverLabelBackground)
    setColor(DatePickerSettings.DateArea.BackgroundTodayLabel, panelBackground)
    setColor(DatePickerSettings.DateArea.BackgroundClearLabel, panelBackground)
    setColor(DatePickerSettings.DateArea.CalendarBackgroundNormalDates, panelBackground)
    setColor(DatePickerSettings.DateArea.CalendarBackgroundSelectedDate, selectedDateBackground)
    setColor(DatePickerSettings.DateArea.CalendarBorderSelectedDate, selectedDateBackground)
    setColor(DatePickerSettings.DateArea.CalendarTextNormalDates, labelForeground)
    setColor(DatePickerSettings.DateArea.CalendarTextWeekdays, labelForeground)
    setColor(DatePickerSettings.DateArea.TextTodayLabel, labelForeground)
    setColor(DatePickerSettings.DateArea.TextClearLabel, labelForeground)
    setColor(DatePickerSettings.DateArea.TextCalendarPanelLabelsOnHover, textFieldForeground)
    setColor(DatePickerSettings.DateArea.TextMonthAndYearMenuLabels, labelForeground)
    setColor(DatePickerSettings.DateArea.TextMonthAndYearNavigationButtons, labelForeground)
    setColorBackgroundWeekdayLabels(panelBackground, true)
    setColorBackgroundWeekNumberLabels(panelBackground, true)
}

/**
 * Theme colors for the time text field. Valid, invalid and disallowed-empty times all use the same
 * background and text color.
 */
private fun TimePickerSettings.setColor() {
    val textFieldBackground = UIUtil.getTextFieldBackground()
    val textFieldForeground = UIUtil.getTextFieldForeground()

    setColor(TimePickerSettings.TimeArea.TextFieldBackgroundValidTime, textFieldBackground)
    setColor(TimePickerSettings.TimeArea.TextFieldBackgroundInvalidTime, textFieldBackground)
    setColor(TimePickerSettings.TimeArea.TextFieldBackgroundDisallowedEmptyTime, textFieldBackground)
    setColor(TimePickerSettings.TimeArea.TimePickerTextValidTime, textFieldForeground)
    setColor(TimePickerSettings.TimeArea.TimePickerTextInvalidTime, textFieldForeground)
}
