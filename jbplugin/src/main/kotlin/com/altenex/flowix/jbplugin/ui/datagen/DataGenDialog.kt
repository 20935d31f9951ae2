/*
 * Builds a non-modal dialog where the user sets a row count and per-column generation options for
 * a mock's fields, then publishes a generation request. Construction reads saved templates from
 * lt.json under the project's system path and uses them to seed the row count and each field's
 * options. createCenterPanel builds one row per field, picking a row builder by PG type,
 * collecting reset actions for the Clear Data button, and deferring some state setup until
 * subPanel is assigned. doOKAction writes the bound UI values back into rowsCount and the options
 * list, then submits them with the fields' PG types.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.altenex.flowix.jbplugin.data.DataGenRequest
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.LastGenTemplates
import com.altenex.flowix.jbplugin.data.serialization.JacksonDeserializer
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.ui.validation.isIntNumber
import com.altenex.flowix.jbplugin.ui.validation.mustBeInLongRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeUnsupportedVal
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel

import java.awt.Dimension
import java.util.UUID

import javax.swing.JComponent

class DataGenDialog(
    private val project: Project,
    private val mockId: UUID,
    private val fields: List<Field>
) : DialogWrapper(project) {

    /**
     * Filled by createCenterPanel with exactly one entry per field, in the same order as fields,
     * so index i of the request options matches the PG type at index i.
     */
    private var options: MutableList<DataGenOptions> = mutableListOf()
    /**
     * Assigned only in createCenterPanel; each DataGenStateHolder reads it through a lambda, so
     * anything touching it earlier fails with an uninitialized-property error.
     */
    private lateinit var subPanel: DialogPanel

    /**
     * Shown only when the field count exceeds SCROLLABLE_THRESHOLD.
     */
    private val scrollPane: JBScrollPane = JBScrollPane().apply {
        preferredSize = Dimension(905, 800)
    }

    /**
     * Row builders register resets here; the Clear Data button runs every one of them in
     * registration order.
     */
    private val clearActions = mutableListOf<() -> Unit>()
    private var lastTemplates: LastGenTemplates

    /**
     * Bound to the Row count field; the edited value lands here only when subPanel.apply runs in
     * doOKAction.
     */
    var rowsCount: Int = 0

    init {
        title = "Generation Options"
        setOKButtonText("Generate")

        // Without Keys.SYSTEM_PATH on the project, error throws IllegalStateException and the
        // dialog cannot be built.
        val metadataFile = project.getUserData(Keys.SYSTEM_PATH)?.resolve("lt.json")
            ?: error("system path is undefined")

        // A missing file or a parse that returns null both fall back to emptyTemplates.
        lastTemplates = if (metadataFile.exists()) {
            JacksonDeserializer.jsonDeserializer(LastGenTemplates::class.java).parse(metadataFile.toPath())
                ?: emptyTemplates
        } else {
            emptyTemplates
        }

        // A saved count of zero or below, including the 0 in emptyTemplates, becomes 100.
        rowsCount = if (lastTemplates.rowsCount > 0) lastTemplates.rowsCount else 100
        // DialogWrapper.init builds the content through createCenterPanel, so lastTemplates and
        // rowsCount must already be set.
        init()
        isModal = false
    }

    override fun createCenterPanel(): JComponent {
        val subPanelAfterInit = mutableListOf<() -> Unit>()

        val panel = panel {
            row("Row count") {
                textField()
                    .columns(10)
                    .bindIntText(this@DataGenDialog::rowsCount)
                    .validationInfo {
                        // Accepts 1 to 1,000,000 inclusive; for example, 0 or 2,000,000 shows a
                        // validation message.
                        mustBeInLongRange(it.text, 1..1_000_000L)
                    }.onChanged {
                        // Runs on every edit, so typing 60000 digit by digit shows the warning at
                        // 6000 and again at 60000.
                        if (it.text.isIntNumber() && it.text.toLong() > 5000) {
                            Messages.showInfoMessage(
                                "A large value may result in a long-running operation.",
                                "Warning"
                            )
                        }
                    }

                button("Clear Data") { clearActions.forEach { it() } }
                    .align(AlignX.RIGHT)

            }
            separator()

            for (field in fields) {
                // Saved options are keyed by PG type, so each field takes a copy of its type's
                // stored options under its own column name; every field adds one option.
                val defaultOption = (lastTemplates.fieldsOptions[field.pgType()]?.let {
                    DataGenOptions(field.name, it.format, it.min, it.max, it.theme, it.values, it.allowNulls)
                } ?: DataGenOptions(field)).also { options.add(it) }

                // Uses IJLogger when an IntelliJ application instance exists, otherwise
                // SoutLogger.
                val logger: LoggerFacade = if (ApplicationManager.getApplication() != null)
                    IJLogger(Panel::class.java)
                else
                    SoutLogger(Panel::class.java)

                logger.debug("model: $defaultOption")

                // The subPanel lambda postpones the lookup until the holder needs the panel.
                val stateHolder = DataGenStateHolder(defaultOption) { subPanel }
                row("${field.name}    ${field.pgType()}      ") {
                    when (field.pgType()) {

                        PGType.SMALLINT, PGType.INTEGER, PGType.BIGINT, PGType.DOUBLE, PGType.REAL, PGType.NUMERIC,
                        PGType.SMALLINT_ARRAY, PGType.INTEGER_ARRAY, PGType.BIGINT_ARRAY, PGType.DOUBLE_ARRAY,
                        PGType.REAL_ARRAY, PGType.NUMERIC_ARRAY,
                        PGType.INT4RANGE, PGType.INT8RANGE, PGType.NUMRANGE
                            -> buildNumberRow(defaultOption, field, stateHolder, clearActions)

                        PGType.BPCHAR, PGType.TEXT, PGType.VARCHAR, PGType.CHAR
                            -> buildTextRow(defaultOption, field, stateHolder, clearActions)

                        PGType.DATE, PGType.TIME, PGType.TIMETZ, PGType.TIMESTAMP, PGType.TIMESTAMPTZ
                            -> buildDateTimeRow(defaultOption, field, stateHolder, clearActions)

                        // UUID and BOOL offer only RANDOM and bind no option fields, so their
                        // option keeps its saved or default values.
                        PGType.UUID, PGType.BOOL
                            -> comboBox(listOf(GenType.RANDOM))
                            .label(TYPE)

                        else -> {
                            comboBox(listOf(GenType.CUSTOM))
                                .label(TYPE)
                                .columns(COMBO_FIELD_SIZE)
                            val valuesField = textField()
                                .columns(VALUES_FIELD_SIZE)
                                .bindText(defaultOption::values)
                                .label(VALUES)
                                .visibleIf(stateHolder.valuesEnabled)
                                .validationOnInput {
                                    mustBeUnsupportedVal(it.text)
                                }
                                .applyToComponent {
                                    toolTipText = TOOLTIP_VALUES
                                }


                            clearActions.add {
                                valuesField.component.text = ""
                            }

                            // Deferred until subPanel is assigned, because the state holder may
                            // reach the panel when its type changes.
                            subPanelAfterInit.add {
                                stateHolder.type = GenType.CUSTOM
                            }

                        }
                    }
                }
            }
        }

        // Validators are tied to the dialog's disposable, so they stop when the dialog is
        // disposed.
        panel.registerValidators(disposable)

        scrollPane.setViewportView(panel)
        scrollPane.viewport.revalidate()
        scrollPane.viewport.repaint()
        // Set before the deferred actions run, so state holders can resolve subPanel.
        subPanel = panel

        //init actions
        subPanelAfterInit.forEach {
            it()
        }

        // With 16 or more fields the panel is wrapped in the fixed-size scroll pane; with exactly
        // 15 it is returned directly.
        return if (fields.size > SCROLLABLE_THRESHOLD) {
            panel {
                row {
                    cell(scrollPane).align(Align.FILL).resizableColumn()
                }
            }
        } else {
            subPanel
        }
    }

    override fun doOKAction() {
        super.doOKAction()
        // apply copies the text fields into rowsCount and the bound DataGenOptions properties;
        // without it the request would carry the initial values.
        if (subPanel.isModified()) {
            subPanel.apply()
        }
        // The payload pairs the request with the fields' PG types in field order.
        project.submitEvent(
            Topics.GENERATION_REQUEST_EVENT,
            DataGenRequest(
                mockId,
                rowsCount,
                options,
            ) to fields.map { it.pgType() }
        )
    }

    companion object {
        const val RANGE_FIELDS_SIZE = 15
        const val COMBO_FIELD_SIZE = 10
        const val VALUES_FIELD_SIZE = 37
        const val THEME_FIELD_SIZE = 13
        const val TOOLTIP_VALUES = "Comma-separated list of values. Use null for SQL NULL"
        const val TOOLTIP_MIN_TEXT = "The minimum value length"
        const val TOOLTIP_MAX_TEXT = "The maximum value length"
        const val MIN = "Min"
        const val MAX = "Max"
        const val VALUES = "Values"
        const val TYPE = "Type"
        const val UNSUPPORTED_NOTIFICATION =
            "⚠️ This type is currently not fully supported. Using it may cause unexpected behavior. " +
                    "You can input values in the appropriate format at your own risk. " +
                    "Wrap values with double quotes \"val1\", \"val2\" ..."

        const val SCROLLABLE_THRESHOLD = 15

        /**
         * Its rowsCount of 0 triggers the default of 100 in the constructor.
         */
        val emptyTemplates = LastGenTemplates(0, emptyMap())
    }
}
