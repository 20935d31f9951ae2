/*
 * Builds the per-column rows of a data-generation dialog, with one builder each for numeric, text
 * and date/time columns. Each builder adds a generator-type combo box, then input cells bound to
 * DataGenOptions. Those cells are shown or hidden by the state holder's randomEnabled,
 * valuesEnabled and themeEnabled predicates, and their validation is wrapped in validateIfState
 * for a single GenType. Changing the type blanks the inputs of the other modes. afterChange
 * listeners restore or blank fields when a mode's controls are hidden. Each builder appends
 * closures to clearActions that blank its inputs, for the caller to run later.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.altenex.flowix.jbplugin.data.DataGenTheme
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.internal.toTemporalTypeSpec
import com.altenex.flowix.jbplugin.ui.validation.isFloatingNumber
import com.altenex.flowix.jbplugin.ui.validation.isIntNumber
import com.altenex.flowix.jbplugin.ui.validation.mustBeFloatingArray
import com.altenex.flowix.jbplugin.ui.validation.mustBeFloatingSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeIntArray
import com.altenex.flowix.jbplugin.ui.validation.mustBeIntRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeIntSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeInLongRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeNumRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeStringSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidFloatingStep
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidMinAndMax
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidTemporalFormat
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidTemporalList
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidTemporalSeq
import com.altenex.flowix.jbplugin.ui.validation.validateIfState
import com.intellij.ide.setToolTipText
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import javax.swing.text.JTextComponent

/**
 * Tooltip shared by the "N" allow-nulls checkbox of every builder; this file only displays the
 * text.
 */
const val NULL_TOOLTIP = "Add null values with a 25% probability."

/**
 * Returns a fresh two-choice model preselecting stateHolder.type, used by the number and date/time
 * rows; the text row builds its own model that adds THEMATIC.
 */
fun defaultComboModel(stateHolder: DataGenStateHolder): CollectionComboBoxModel<GenType> {
    return CollectionComboBoxModel(
        mutableListOf(GenType.RANDOM, GenType.CUSTOM),
        stateHolder.type
    )
}

/**
 * Numeric column row: RANDOM mode offers min, max, step and allow-nulls, and CUSTOM mode offers a
 * values list whose validator is picked by the column's pg type.
 */
internal fun Row.buildNumberRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    clearActions: MutableList<() -> Unit>
) {
    // Declared lateinit before any cell exists because listeners and validators below refer to
    // cells built later, e.g. min's validator reads maxField; those lambdas only run after all
    // assignments here.
    lateinit var minField: Cell<JBTextField>
    lateinit var maxField: Cell<JBTextField>
    lateinit var stepField: Cell<JBTextField>
    lateinit var valuesField: Cell<JBTextField>
    lateinit var allowNullsField: Cell<JBCheckBox>

    comboBox(defaultComboModel(stateHolder))
        .columns(DataGenDialog.COMBO_FIELD_SIZE)
        .label("Type")
        .onChanged {
            // Stores the choice, then blanks the other mode's inputs: RANDOM blanks the values
            // text, and CUSTOM blanks min, max and step.
            stateHolder.type = it.selectedItem as GenType
            when (stateHolder.type) {
                GenType.RANDOM -> {
                    valuesField.component.text = ""
                }

                GenType.CUSTOM -> {
                    minField.component.text = ""
                    maxField.component.text = ""
                    stepField.component.text = ""
                }

                else -> error("Unexpected value: ${stateHolder.type}")
            }
        }

    minField = textField()
        .columns(10)
        .bindText(model::min)
        .label("Min")
        .validationInfo {
            // mustBeValidSeq runs first, and because of ?: the min-versus-max comparison only runs
            // when it yields null.
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidSeq(it.text, field.pgType()) ?: mustBeValidMinAndMax(
                    it.text,
                    maxField.component.text
                )
            }
        }
        .onChanged {
            // The min/max rule depends on both fields, so editing one re-runs the other's
            // validation; an emptied field does not trigger this.
            if (it.text.isNotEmpty()) {
                maxField.revalidate()
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    maxField = textField()
        .columns(10)
        .bindText(model::max)
        .label("Max")
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidSeq(it.text, field.pgType()) ?: mustBeValidMinAndMax(
                    minField.component.text,
                    it.text
                )
            }
        }
        .onChanged {
            // Mirror of min's listener: a non-empty max re-runs min's validation.
            if (it.text.isNotEmpty()) {
                minField.revalidate()
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    // The step value is stored in model.format.
    stepField = textField()
        .columns(5)
        .bindText(model::format)
        .label("Step")
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                // The step rule depends on max: max "100" needs a step in 1..100, and max "0" or
                // "-5" falls back to 1..defaultMax() of the pg type. Max "2.5" uses the
                // floating-step check, and an empty or non-numeric max yields no step error.
                val max = maxField.component.text
                when {
                    max.isIntNumber() -> {
                        val validRange =
                            LongRange(1, if (max.toLong() > 0) max.toLong() else field.pgType().defaultMax().toLong())
                        mustBeInLongRange(it.text, validRange)
                    }

                    max.isFloatingNumber() -> {
                        mustBeValidFloatingStep(it.text, field)
                    }

                    else -> null
                }
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    // The allow-nulls checkbox belongs to RANDOM mode only.
    allowNullsField = checkBox("N")
        .bindSelected(model::allowNulls)
        .applyToComponent { setToolTipText(HtmlChunk.text(NULL_TOOLTIP)) }
        .visibleIf(stateHolder.randomEnabled)


    valuesField = textField()
        .columns(DataGenDialog.VALUES_FIELD_SIZE)
        .bindText(model::values)
        .label("Values")
        .validationInfo {
            validateIfState(stateHolder, GenType.CUSTOM) {
                // Picks a list validator by pg type, e.g. INTEGER_ARRAY uses mustBeIntArray and
                // INT8RANGE uses mustBeIntRange; any type outside these numeric, array and range
                // types falls to the else branch.
                when (field.pgType()) {
                    PGType.SMALLINT,
                    PGType.INTEGER,
                    PGType.BIGINT -> mustBeIntSeq(it.text)

                    PGType.REAL,
                    PGType.DOUBLE,
                    PGType.NUMERIC -> mustBeFloatingSeq(it.text)

                    PGType.SMALLINT_ARRAY,
                    PGType.INTEGER_ARRAY,
                    PGType.BIGINT_ARRAY -> mustBeIntArray(it.text)

                    PGType.REAL_ARRAY,
                    PGType.DOUBLE_ARRAY,
                    PGType.NUMERIC_ARRAY -> mustBeFloatingArray(it.text)

                    PGType.INT4RANGE,
                    PGType.INT8RANGE -> mustBeIntRange(it.text)

                    PGType.NUMRANGE -> mustBeNumRange(it.text)

                    else -> error("Wrong pg type")
                }
            }
        }
        .visibleIf(stateHolder.valuesEnabled)
        .applyToComponent { setToolTipText(HtmlChunk.text("Comma-separated list of values. Use null for SQL NULL")) }

    // Hiding the random controls puts min, max, step and the checkbox back to the model's current
    // values, dropping unapplied edits. Hiding the values field blanks it.
    with(stateHolder) {
        randomEnabled.afterChange {
            if (!it) {
                minField.component.text = model.min
                maxField.component.text = model.max
                stepField.component.text = model.format
                allowNullsField.component.isSelected = model.allowNulls
            }
        }
        valuesEnabled.afterChange {
            if (!it) valuesField.component.text = ""
        }
    }

    // The lambda parameter named field shadows the function's field parameter. Each text cell gets
    // its own blanking closure; the checkbox is not included.
    clearActions += listOf(minField, maxField, stepField, valuesField).map { field -> { field.component.text = "" } }
}

/**
 * Text column row with three modes: RANDOM with min and max value length, THEMATIC with a category
 * and subcategory, and CUSTOM with a string list.
 */
internal fun Row.buildTextRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    clearActions: MutableList<() -> Unit>
) {
    lateinit var minField: Cell<JBTextField>
    lateinit var maxField: Cell<JBTextField>
    lateinit var valuesField: Cell<JBTextField>

    lateinit var categoryField: Cell<ComboBox<String?>>
    lateinit var subCatField: Cell<ComboBox<String?>>
    lateinit var allowNullsField: Cell<JBCheckBox>

    comboBox(
        CollectionComboBoxModel(
            listOf(GenType.RANDOM, GenType.THEMATIC, GenType.CUSTOM),
            stateHolder.type
        )
    )
        .columns(DataGenDialog.COMBO_FIELD_SIZE)
        .label("Type")
        .onChanged {
            // The three checks are independent, so every mode except the chosen one is cleared;
            // e.g. picking CUSTOM clears both theme combos and min and max.
            stateHolder.type = it.selectedItem as GenType

            if (it.selectedItem != GenType.THEMATIC) {
                categoryField.component.selectedItem = null
                subCatField.component.selectedItem = null
            }

            if (it.selectedItem != GenType.CUSTOM) {
                valuesField.component.text = ""
            }

            if (it.selectedItem != GenType.RANDOM) {
                maxField.component.text = ""
                minField.component.text = ""
            }
        }

    // The length limit is the column length when positive, else 5000; field.length 20 makes min
    // and max valid only in 1..20, and length 0 allows 1..5000.
    val maxSize = if (field.length > 0) field.length else 5000
    minField = textField()
        .columns(DataGenDialog.RANGE_FIELDS_SIZE)
        .bindText(model::min)
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeInLongRange(it.text, LongRange(1, maxSize.toLong())) ?: mustBeValidMinAndMax(
                    it.text,
                    maxField.component.text
                )
            }
        }
        .label("Min")
        .onChanged {
            if (it.text.isNotEmpty()) {
                maxField.revalidate()
            }
        }
        .applyToComponent { setToolTipText(HtmlChunk.text("The minimum value length")) }
        .visibleIf(stateHolder.randomEnabled)

    maxField = textField()
        .columns(DataGenDialog.RANGE_FIELDS_SIZE)
        .bindText(model::max)
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeInLongRange(it.text, LongRange(1, maxSize.toLong())) ?: mustBeValidMinAndMax(
                    minField.component.text,
                    it.text
                )
            }
        }
        .label("Max")
        .onChanged {
            if (it.text.isNotEmpty()) {
                minField.revalidate()
            }
        }
        .applyToComponent { setToolTipText(HtmlChunk.text("The maximum value length")) }
        .visibleIf(stateHolder.randomEnabled)

    allowNullsField = checkBox("N")
        .bindSelected(model::allowNulls)
        .applyToComponent { setToolTipText(HtmlChunk.text(NULL_TOOLTIP)) }
        .visibleIf(stateHolder.randomEnabled)

    // The stored rootTheme is preselected only when it is non-empty.
    val categoryCollection = CollectionComboBoxModel(DataGenTheme.categories)

    if (!model.rootTheme.isNullOrEmpty()) {
        categoryCollection.selectedItem = model.rootTheme
    }

    // The !! needs a selected category at this point, either rootTheme or the model's default
    // selection; with none it throws.
    val subCategoryCollection =
        CollectionComboBoxModel(DataGenTheme.subCategories(categoryCollection.selectedItem!! as String))

    categoryField = comboBox(categoryCollection)
        .columns(DataGenDialog.THEME_FIELD_SIZE)
        .label("Category")
        .bindItem(model::rootTheme)
        .onChanged {
            // Picking a category reloads its subcategories and selects the first one, or null when
            // it has none. A cleared category (switching to random or custom) changes nothing.
            val subs = DataGenTheme.subCategories(it.selectedItem as? String ?: return@onChanged)
            subCategoryCollection.replaceAll(subs)
            subCategoryCollection.selectedItem = subs.firstOrNull()
        }
        .validationInfo {
            // In THEMATIC mode, an empty category reports "Please specify this value"; the
            // subcategory check below does the same.
            validateIfState(stateHolder, GenType.THEMATIC) {
                if (it.selectedItem == null)
                    error("Please specify this value")
                else null
            }
        }
        .visibleIf(stateHolder.themeEnabled)

    subCatField = comboBox(subCategoryCollection)
        .columns(DataGenDialog.THEME_FIELD_SIZE)
        .label("Subcategory")
        .bindItem(model::subTheme)
        .validationInfo {
            validateIfState(stateHolder, GenType.THEMATIC) {
                if (it.selectedItem == null)
                    error("Please specify this value")
                else null
            }
        }
        .visibleIf(stateHolder.themeEnabled)

    valuesField = textField()
        .columns(DataGenDialog.VALUES_FIELD_SIZE)
        .bindText(model::values)
        .label("Values")
        .validationInfo {
            validateIfState(stateHolder, GenType.CUSTOM) {
                mustBeStringSeq(it.text)
            }
        }
        .visibleIf(stateHolder.valuesEnabled)
        .applyToComponent { setToolTipText(HtmlChunk.text("Comma-separated list of values. Use null for SQL NULL")) }

    // Hiding the theme combos nulls both selections. Category's onChanged returns early on null,
    // so the subcategory list keeps its old entries.
    with(stateHolder) {
        randomEnabled.afterChange {
            if (!it) {
                minField.component.text = model.min
                maxField.component.text = model.max
                allowNullsField.component.isSelected = model.allowNulls
            }
        }

        valuesEnabled.afterChange {
            if (!it) valuesField.component.text = ""
        }

        themeEnabled.afterChange {
            if (!it) {
                categoryField.component.selectedItem = null
                subCatField.component.selectedItem = null
            }
        }
    }

    clearActions +=
        listOf(minField, maxField, valuesField).map { field -> { field.component.text = "" } }
}

/**
 * Date/time column row: RANDOM uses a range picker over model.min and model.max, and CUSTOM uses a
 * values list filled by hand or through a single-value picker and an Add button.
 */
internal fun Row.buildDateTimeRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    clearActions: MutableList<() -> Unit>
) {
    lateinit var valuesField: Cell<JBTextField>
    lateinit var allowNullsField: Cell<JBCheckBox>
    lateinit var customPicker: TemporalValuePicker

    // One temporal spec from the pg type drives every picker and validator in this row.
    val temporalSpec = field.pgType().toTemporalTypeSpec(field)
    // Nullable var rather than lateinit because the type combo's listener below tests it before
    // the picker cell is created.
    var rangePicker: TemporalRangePicker? = null
    var customValue = ""

    comboBox(defaultComboModel(stateHolder))
        .columns(DataGenDialog.COMBO_FIELD_SIZE)
        .label("Type")
        .onChanged {
            stateHolder.type = it.selectedItem as GenType
            when (stateHolder.type) {
                GenType.RANDOM -> {
                    valuesField.component.text = ""
                }

                GenType.CUSTOM -> {
                    // The run block blanks model.min and model.max directly whenever the picker
                    // call yields null, as when rangePicker is not yet set.
                    rangePicker?.clear() ?: run {
                        model.min = ""
                        model.max = ""
                    }
                }

                else -> throw IllegalStateException("Unexpected value: ${stateHolder.type}")
            }
        }

    // The picker gets accessor lambdas over model.min and model.max instead of a bindText binding,
    // so it reads and writes those model fields through them.
    val pickerSettings =
        TemporalRangePickerSettings(
            temporalSpec,
            { model.min },
            { model.min = it },
            { model.max },
            { model.max = it }
        )

    cell(
        TemporalRangePicker(pickerSettings)
            .also { rangePicker = it }
    )
        .validationInfo {
            // Checks the model values, not a text component: the format of min, then of max, then
            // their order, each step only when the previous one yields null.
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidTemporalFormat(model.min, temporalSpec) ?: mustBeValidTemporalFormat(
                    model.max,
                    temporalSpec
                ) ?: mustBeValidTemporalSeq(model.min, model.max, temporalSpec)
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    // The !! relies on rangePicker having been assigned by also() while the cell above was built.
    clearActions += { rangePicker!!.clear() }

    valuesField = textField()
        .columns(DataGenDialog.VALUES_FIELD_SIZE)
        .bindText(model::values)
        .label("Values")
        .validationInfo {
            validateIfState(stateHolder, GenType.CUSTOM) {
                mustBeValidTemporalList(it.text, temporalSpec)
            }
        }
        .visibleIf(stateHolder.valuesEnabled)
        .applyToComponent { setToolTipText(HtmlChunk.text("Comma-separated list of values. Use null for SQL NULL")) }

    // customValue is a local variable, not a model field; it only carries the single picker's
    // value to the Add button.
    val customValuePickerSettings =
        TemporalValuePickerSettings(
            temporalSpec,
            { customValue },
            { customValue = it },
        )

    cell(TemporalValuePicker(customValuePickerSettings).also { customPicker = it })
        .visibleIf(stateHolder.valuesEnabled)

    button("Add") {
        // A blank customValue is ignored. Values "a" plus customValue "b" gives "a,b", and blank
        // values gives just "b"; duplicates are appended again. Revalidating afterwards re-runs
        // the list check.
        if (customValue.isNotBlank()) {
            val values = valuesField.component.text
            valuesField.component.text =
                if (values.isBlank()) customValue else "$values,$customValue"
            valuesField.revalidate()
        }
    }
        .visibleIf(stateHolder.valuesEnabled)

    allowNullsField = checkBox("N")
        .bindSelected(model::allowNulls)
        .applyToComponent { setToolTipText(HtmlChunk.text(NULL_TOOLTIP)) }
        .visibleIf(stateHolder.randomEnabled)

    // Only the checkbox is restored when the random controls hide; the range picker keeps its
    // state.
    with(stateHolder) {
        randomEnabled.afterChange {
            if (!it) {
                allowNullsField.component.isSelected = model.allowNulls
            }
        }
        valuesEnabled.afterChange {
            if (!it) valuesField.component.text = ""
        }
    }

    // These two closures, together with the range-picker clear added earlier, reset every input of
    // this row.
    clearActions += { valuesField.component.text = "" }
    clearActions += { customPicker.clear() }
}

// Re-sets the same text so that the field's validation runs again.
private fun Cell<out JTextComponent>?.revalidate() = this?.component?.let {
    // A null cell does nothing. The text is saved, blanked and put back, giving two document
    // changes for listeners. Swing's AbstractDocument throws IllegalStateException on a change
    // made during its own listener notification, as when min and max revalidate each other, and
    // that exception is caught here.
    val t = it.text
    try {
        it.text = ""
        it.text = t
    } catch (e: IllegalStateException) {
    }
}
