/*
 * Builds a non-modal dialog in which the user sets how test data is generated for each Field of a
 * mock, plus a total row count. The constructor restores earlier options and the row count from a
 * per-mock metadata file. createCenterPanel binds one row of inputs per Field to a DataGenOptions
 * model, and doOKAction applies the bound values and publishes a DataGenRequest on
 * GENERATION_REQUEST_EVENT. options and rowsCount are the shared state: the panel bindings write
 * them, and the request reads them.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.altenex.flowix.jbplugin.data.DataGenRequest
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.serialization.JacksonDeserializer
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.internal.PGType.*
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
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import java.util.UUID
import javax.swing.JComponent

class DataGenDialog : DialogWrapper {

    private val project: Project
    private val mockId: UUID
    private val fields: List<Field>
    /**
     * Holds one entry per field, matched by list position and not by name. createCenterPanel
     * appends a default entry for each field beyond the saved list.
     */
    private var options: MutableList<DataGenOptions>
    /**
     * Assigned at the end of createCenterPanel. DataGenStateHolder reaches it only through a
     * lambda, so the holders can be created before it exists.
     */
    private lateinit var subPanel: DialogPanel
    /**
     * Used only when the field count exceeds SCROLLABLE_THRESHOLD.
     */
    private val scrollPane = JBScrollPane().apply {
        preferredSize = Dimension(905, 800)
    }

    /**
     * Every text cell built in the panel, kept so the Clear Data button can empty them all at
     * once.
     */
    private val allFields = mutableListOf<Cell<JBTextField>>()
    private var rowsCount: Int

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
            "⚠️ This type is currently not fully supported. Using it may cause unexpected behavior. You can input values in the appropriate format at your own risk. Wrap values with double quotes \"val1\", \"val2\" ..."

        /**
         * With 16 fields the panel is wrapped in scrollPane, while with 15 or fewer it is returned
         * directly.
         */
        const val SCROLLABLE_THRESHOLD = 15
    }


    constructor(project: Project, mockId: UUID, fields: List<Field>) : super(project) {
        this.project = project
        this.mockId = mockId
        this.fields = fields
        title = "Generation Options"
        setOKButtonText("Generate")
        // Fails with IllegalStateException when the project carries no SYSTEM_PATH, so the dialog
        // cannot be built without it.
        val systemPath = project.getUserData(Keys.SYSTEM_PATH)
        val metadataFile = systemPath?.resolve(buildGenMetadataFileName(mockId))
            ?: error("system path is undefined")
        // No metadata file means no earlier settings, so options start empty and rowsCount falls
        // back to 100.
        val previousSettings =
            if (metadataFile.exists()) JacksonDeserializer.jsonDeserializer(DataGenRequest::class.java)
                .parse(metadataFile.toPath()) else null
        this.options = previousSettings?.options?.toMutableList() ?: mutableListOf()
        this.rowsCount = previousSettings?.rowsCount ?: 100

        // init() triggers createCenterPanel, so it must follow the assignments above that the
        // panel reads.
        init()
        isModal = false
    }

    override fun createCenterPanel(): JComponent {
        // Steps that must wait until subPanel is assigned, run once the whole panel is built.
        val supPanelAfterInit = mutableListOf<() -> Unit>()
        val dialogPanel = panel {
            row("Row count") {
                textField()
                    .columns(10)
                    .bindIntText(::rowsCount)
                    .validationInfo {
                        mustBeInLongRange(this, it.text, 1L..1_000_000L)
                    }
                    .onChanged { cell ->
                        val text = cell.text
                        // isIntNumber guards the toLong parse. Typing 6000 digit by digit warns
                        // only at 6000, and adding another digit warns again at 60000.
                        if (isIntNumber(text) && cell.text.toLong() > 5000) {
                            Messages.showInfoMessage(
                                "A large value may result in a long-running operation.",
                                "Warning"
                            )
                        }
                    }


                button("Clear Data") {
                    // Clears only the component text. The bound models change later, when the
                    // panel is applied on OK.
                    allFields.forEach {
                        it.component.text = ""
                    }
                }.align(AlignX.RIGHT)
            }
            separator()
            // Reuses the saved options entry at the same index. For example, with 3 saved entries
            // and 5 fields, fields 3 and 4 get new defaults appended to options.
            fields.forEachIndexed { index, field ->
                val model: DataGenOptions =
                    if (index in options.indices) options[index]
                    else DataGenOptions(field).apply { options.add(this) }

                // Uses IJLogger when an IntelliJ Application exists, otherwise SoutLogger.
                val logger: LoggerFacade =
                    if (ApplicationManager.getApplication() != null) IJLogger(Panel::class.java)
                    else SoutLogger(Panel::class.java)
                logger.debug("model: $model")
                val stateHolder = DataGenStateHolder(model) { subPanel }

                row(field.name + "    " + field.pgType() + "      ") {
                    when (field.pgType()) {

                        SMALLINT, INTEGER, BIGINT, DOUBLE, REAL, NUMERIC,
                        SMALLINT_ARRAY, INTEGER_ARRAY, BIGINT_ARRAY, DOUBLE_ARRAY, REAL_ARRAY, NUMERIC_ARRAY,
                        INT4RANGE, INT8RANGE, NUMRANGE,
                        -> buildNumberRow(this, model, field, stateHolder, allFields)

                        TEXT, VARCHAR, BPCHAR, CHAR-> buildTextRow(this, model, field, stateHolder, allFields)

                        DATE, TIME, TIMESTAMP, TIMETZ, TIMESTAMPTZ-> buildDateTimeRow(this, model, field, stateHolder, allFields)

                        // These types get a fixed RANDOM generator and no values field.
                        PGType.UUID, BOOL -> comboBox(listOf(GenType.RANDOM)).label(TYPE)

                        else -> {
                            // Any other type gets a CUSTOM generator and a free-form values field
                            // checked by mustBeUnsupportedVal on every input.
                            comboBox(listOf(GenType.CUSTOM)).label(TYPE).also { cell ->
                                    cell.columns(COMBO_FIELD_SIZE)
                            }
                            textField()
                                .columns(VALUES_FIELD_SIZE).bindText(model::values)
                                .label(VALUES)
                                .visibleIf(stateHolder.valuesEnabled)
                                .validationOnInput {
                                    mustBeUnsupportedVal(this, it.text)
                                }
                                .applyToComponent {
                                    toolTipText = TOOLTIP_VALUES
                                }.also {
                                    allFields.add(it)
                                }

                            // Switching the holder to CUSTOM is deferred, because the holder
                            // reaches subPanel, which is not assigned yet.
                            supPanelAfterInit += {
                                stateHolder.type = GenType.CUSTOM
                            }
                        }
                    }

                }
            }
        }

        // Ties the validators to the dialog's disposable, so they live only as long as the dialog.
        dialogPanel.registerValidators(disposable)
        scrollPane.setViewportView(dialogPanel)

        scrollPane.viewport.apply {
            revalidate()
            repaint()
        }
        subPanel = dialogPanel
        // subPanel is assigned just above, so the deferred steps can now reach it.
        supPanelAfterInit.forEach { it() }

        return if (fields.size > SCROLLABLE_THRESHOLD) {
            panel { row { cell(scrollPane).align(Align.FILL).resizableColumn() } }
        } else subPanel
    }

    override fun doOKAction() {
        // super.doOKAction closes the dialog first. The panel still holds the input, and apply
        // then copies it into rowsCount and options through the bindings.
        super.doOKAction()
        if (subPanel.isModified()) {
            subPanel.apply()
        }
        // options also carries the default entries appended for fields that had no saved settings.
        submitEvent(project, Topics.GENERATION_REQUEST_EVENT, DataGenRequest(mockId, rowsCount, options))
    }

}
