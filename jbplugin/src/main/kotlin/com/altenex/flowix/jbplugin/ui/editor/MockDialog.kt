/*
 * Edits a mock in a non-modal IntelliJ dialog and hands accepted changes back to the caller. Every
 * widget binds to `mock`, a copy of inputMock, and inputMock only changes when applyFrom is
 * called, always followed by okCallback. The scalar settings sit in the main DSL panel. The column
 * list sits in a sub-panel inside a scroll pane, and that sub-panel is rebuilt from mock.fields
 * whenever a column is added or removed. Observable properties shared between rows enable or
 * disable the data rows as the error checkbox or query type changes. Saving through OK, Apply or
 * prepareForGeneration with changed columns also deletes the mock's generation metadata file.
 */
package com.altenex.flowix.jbplugin.ui.editor

import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockError
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.data.ModelsContext
import com.altenex.flowix.jbplugin.data.SqlState
import com.altenex.flowix.jbplugin.internal.PGConstants
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.ui.TransactionStateHelpDialog
import com.altenex.flowix.jbplugin.ui.isNoDataQuery
import com.altenex.flowix.jbplugin.ui.showQueryTypeError
import com.altenex.flowix.jbplugin.ui.validation.mustBeNotEmpty
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows

import java.awt.Dimension
import java.awt.Point
import java.awt.event.ActionEvent

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * The editable property controls whether inputs accept edits. When modelsContext is given, it
 * supplies the other mocks' conditions for the duplicate check; without it, a condition only has
 * to be non-empty.
 */
class MockDialog(
    internal val project: Project,
    internal val inputMock: Mock,
    private val mockType: MockType,
    internal val okCallback: () -> Unit,
    private val cancelCallback: () -> Unit,
    private val editable: ObservableProperty<Boolean> = AtomicProperty(true),
    private val modelsContext: (() -> ModelsContext)? = null,
) : DialogWrapper(project) {
    /**
     * This is the working copy that all bindings read and write, so cancelling leaves inputMock as
     * it was.
     */
    internal val mock: Mock = inputMock.copy()
    /**
     * This is assigned in createCenterPanel, which the init() call in the init block triggers.
     */
    internal lateinit var panel: DialogPanel
    /**
     * This stays null until the first rebuildDynamicPanel at the end of createCenterPanel. The
     * `!!` uses elsewhere rely on that having run.
     */
    internal var subPanel: DialogPanel? = null
    /**
     * This is recreated on every rebuild, so the validators of a discarded sub-panel are disposed
     * with it.
     */
    private var subPanelDisposable: Disposable? = null
    /**
     * The fixed preferred size keeps the dialog from growing with the column count; extra columns
     * scroll instead.
     */
    private var scrollPane: JBScrollPane = JBScrollPane().apply {
        preferredSize = Dimension(500, 300)
    }

    /**
     * This property is shared with the query type and CSV rows and read by Add Column, so all of
     * them see the current selection before apply.
     */
    private val queryTypeProperty = AtomicProperty(mock.statusTag)
    /**
     * This property gates the column inputs and starts out false for status tags that return no
     * data.
     */
    private val dataFieldEnabled = AtomicProperty(!isNoDataQuery(mock.statusTag))

    /**
     * notError and error are kept as exact opposites. The checkbox's onChanged updates both at
     * once, so rows bound to either one switch immediately.
     */
    private val notError = AtomicProperty(mock.error == null)
    private val error = AtomicProperty(!notError.get())

    /**
     * This compares the working copy with the original. It catches changes already written into
     * mock, such as added or removed columns, which the panels' own isModified does not report.
     */
    internal val modified: Boolean
        get() = mock != inputMock

    // A removed or added column rebuilds the sub-panel, which then reports no change of its own.
    private val columnsModified: Boolean
        get() = subPanel!!.isModified() || mock.fields != inputMock.fields

    /**
     * Kotlin runs the property initializers above before this block. That matters because init()
     * calls createCenterPanel, which reads them.
     */
    init {
        init()
        title = mockType.title
        // Because the dialog is non-modal, the caller learns the outcome only through okCallback
        // and cancelCallback.
        isModal = false
    }

    override fun createCenterPanel(): JComponent {
        panel = panel {
            row("Name: ") {
                buildNameRow(mock, editable)
            }

            row("File name:") {
                buildFileNameRow(project, mock, editable)
            }

            row("Condition:") {
                textArea()
                    .bindText(mock::condition)
                    .columns(50)
                    .rows(3)
                    .applyToComponent { isEditable = editable.get() }
                    .validationInfo { this.mustBeNotEmpty(it.text, text = "This field is required") ?: modelsContext?.let { models ->
                        var message: ValidationInfo? = null
                        val conditions = models().conditions.filterNot { it.key == mock.id }
                        if (conditions.containsValue(it.text)) {
                            message = error("This condition already exists")
                        }
                        message
                    } }
            }

            row {
                checkBox("Return error")
                    .bindSelected({ mock.error != null }, { mock.error = if (it) MockError() else null })
                    .onChanged { error.set(it.isSelected); notError.set(!it.isSelected) }
                    .enabledIf(editable)
                    .applyToComponent { toolTipText = "Return an error instead of data for matching requests." }

                comboBox(CollectionComboBoxModel(SqlState.entries.toMutableList(), mock.error?.sqlState))
                    .bindItem({ mock.error?.sqlState ?: MockError.DEFAULT_SQL_STATE }, { mock.error?.sqlState = it ?: MockError.DEFAULT_SQL_STATE })
                    .columns(20)
                    .enabledIf(error)
                    .applyToComponent { ComboboxSpeedSearch.installSpeedSearch(this, SqlState::toString) }

                textField()
                    .bindText({ mock.error?.text ?: "Default error text" }, { mock.error?.text = it.ifEmpty { "Default error text" } })
                    .columns(30)
                    .enabledIf(error)
                    .applyToComponent { isEditable = editable.get(); toolTipText = "Error message" }
            }

            row("Transaction state:") {
                comboBox(PGConstants.TRANSACTION_STATE_LIST)
                    .columns(8)
                    .bindItem({ mock.transactionState }, { mock.transactionState = it!! })
                    .enabledIf(editable)

                actButton(object : AnAction("Transaction State Help", null, AllIcons.General.ContextHelp) {
                    override fun actionPerformed(e: AnActionEvent) {
                        val dialog = TransactionStateHelpDialog(project)
                        dialog.show()
                    }
                })
            }

            row("Query type:") {
                buildQueryTypeRow(
                    mock = mock,
                    editable = editable,
                    queryTypeProperty = queryTypeProperty,
                    dataFieldEnabled = dataFieldEnabled
                )
            }.enabledIf(notError)

            row("CSV path:") {
                buildCsvPathRow(
                    project = project,
                    mock = mock,
                    mockType = mockType,
                    editable = editable,
                    queryTypeProperty = queryTypeProperty,
                    dataFieldEnabled = dataFieldEnabled,
                    onCsvEnsured = { inputMock.applyFrom(mock); okCallback()},
                    prepareForGeneration = { prepareForGeneration() }
                )
            }.enabledIf(notError)

            row("Delay (ms):") {
                buildDelayRow(mock, editable)
            }.enabledIf(notError)

            // The whole group is disabled while the mock returns an error, because columns only
            // describe returned data.
            group("Columns") {
                row {
                    cell(scrollPane).align(Align.FILL).resizableColumn()
                }

                row {
                    button("+ Add Column") {
                        if (isNoDataQuery(queryTypeProperty.get())) {
                            showQueryTypeError()
                        } else {
                            // Applying first writes pending edits in the existing column rows into
                            // their Field objects; the rebuild would otherwise discard them.
                            subPanel!!.apply()
                            // Positions are 1-based. With three fields, the new one gets position
                            // 4 and the BIGINT type.
                            mock.fields.add(Field(position = mock.fields.size + 1, oid = PGType.BIGINT.oid))
                            rebuildDynamicPanel()
                            switchOk(this@MockDialog, subPanel!!.validateAll().isEmpty())
                            // The new column is appended last, so scrolling to the maximum brings
                            // it into view.
                            scrollPane.verticalScrollBar.let { it.value = it.maximum }
                        }
                    }.visibleIf(editable)
                        .enabledIf(dataFieldEnabled)
                }
            }.enabledIf(notError)
        }

        rebuildDynamicPanel()

        return panel
    }

    private fun switchOk(dialog: DialogWrapper, enable: Boolean) {
        dialog.isOKActionEnabled = enable
    }

    internal fun prepareForGeneration(): Boolean {
        // If the sub-panel has not been built yet, nothing can be validated, so generation is
        // refused.
        subPanel ?: return false
        val errors = panel.validateAll() + subPanel!!.validateAll()
        switchOk(this@MockDialog, errors.isEmpty())

        if (errors.isNotEmpty()) {
            Messages.showErrorDialog("Please fix validation errors before generating data", "Error")
            return false
        }

        // panel.isModified covers unapplied widget edits, while `modified` covers changes already
        // in mock. If neither is true, generation proceeds without asking to save.
        val isDirty = panel.isModified() || subPanel!!.isModified() || modified
        if (!isDirty) return true
        val result = Messages.showYesNoDialog("The mock has been modified. Save it?", "Confirmation", null)
        // Declining to save cancels generation, because data would be generated from settings the
        // caller has not received.
        if (result != Messages.YES) {
            return false
        }

        // columnsModified is checked before any apply, since applying makes the sub-panel report
        // no change.
        if (columnsModified) {
            subPanel!!.apply()
            clearGenerationMetadata()
        }
        if (panel.isModified()) {
            panel.apply()
        }
        inputMock.applyFrom(mock)
        okCallback.invoke()

        return true
    }

    private fun rebuildDynamicPanel(scrollPositionToRestore: Point? = null) {
        // Each rebuild replaces the whole sub-panel, and its validators are registered against the
        // new panel's disposable; the old panel's is disposed.
        subPanelDisposable?.let { Disposer.dispose(it) }
        subPanelDisposable = Disposer.newDisposable().also { Disposer.register(disposable, it) }
        subPanel = panel {
            // Each field gets its own nested panel. The index is unused because each remove action
            // captures its Field object directly.
            mock.fields.forEachIndexed { _, field ->
                panel {
                    buildFieldRow(
                        field = field,
                        editable = editable,
                        dataFieldEnabled = dataFieldEnabled,
                        nameValidator = { v ->
                            val message = mustBeNotEmpty(v)
                            if (message != null) switchOk(this@MockDialog, false)
                            message
                        },
                        removeAction = {
                            val scrollPosition = Point(scrollPane.viewport.viewPosition)
                            subPanel!!.apply()
                            mock.fields.remove(field)
                            rebuildDynamicPanel(scrollPosition)
                            switchOk(this@MockDialog, subPanel!!.validateAll().isEmpty())
                        }
                    )
                }.enabledIf(notError)
            }
        }.apply { registerValidators(subPanelDisposable!!) { switchOk(this@MockDialog, it.isEmpty()) } }

        scrollPane.setViewportView(subPanel)
        scrollPane.viewport.revalidate()
        scrollPane.viewport.repaint()

        scrollPositionToRestore?.let { savedPosition ->
            SwingUtilities.invokeLater {
                val viewport = scrollPane.viewport
                val view = viewport.view ?: return@invokeLater
                // If the view is smaller than the viewport, the maximum is 0 and the position
                // snaps to the origin.
                val maxX = (view.width - viewport.width).coerceAtLeast(0)
                val maxY = (view.height - viewport.height).coerceAtLeast(0)
                viewport.viewPosition = Point(
                    savedPosition.x.coerceIn(0, maxX),
                    savedPosition.y.coerceIn(0, maxY),
                )
            }
        }
    }

    override fun createActions(): Array<Action> {
        // Only MOCK dialogs get an extra Apply button, placed before the standard actions, which
        // saves without closing.
        return if (mockType == MockType.MOCK) {
            arrayOf(object : DialogWrapperAction("Apply") {
                override fun doAction(e: ActionEvent?) {
                    // Invalid column rows block Apply entirely, even for changes made only in the
                    // main panel.
                    if (subPanel!!.validateAll().isNotEmpty()) return
                    if (columnsModified) {
                        subPanel?.apply()
                        clearGenerationMetadata()
                    }
                    if (panel.isModified() || subPanel!!.isModified() || modified) {
                        // The main panel is validated only once there is something to save.
                        if (panel.validateAll().isNotEmpty()) return
                        panel.apply()
                        inputMock.applyFrom(mock)
                        okCallback.invoke()
                    }
                }
            }, *super.createActions())
        } else {
            super.createActions()
        }
    }

    override fun doOKAction() {
        // Returning here leaves the dialog open, because super.doOKAction is never reached.
        if (subPanel!!.validateAll().isNotEmpty()) return
        // This is captured before any apply, while the panels still report their unapplied edits.
        val isModified = panel.isModified() || subPanel!!.isModified() || modified
        if (panel.isModified()) {
            panel.apply()
        }
        // Changing the columns (including adding or removing one) deletes the generation metadata
        // file for this mock id; edits to the main panel alone leave it in place.
        if (columnsModified) {
            subPanel!!.apply()
            clearGenerationMetadata()
        }
        if (isModified) {
            inputMock.applyFrom(mock)
            okCallback.invoke()
        }
        super.doOKAction()
    }

    override fun doCancelAction() {
        // The caller is told first, and then super closes the dialog. The working copy is simply
        // dropped.
        cancelCallback.invoke()
        super.doCancelAction()
    }

    /**
     * If the project has no SYSTEM_PATH user data, the safe calls make this do nothing. Otherwise
     * it deletes the metadata entry named from the mock id.
     */
    internal fun clearGenerationMetadata() = project.getUserData(Keys.SYSTEM_PATH)?.resolve(buildGenMetadataFileName(mock.id)).let { it?.delete() }

    companion object {
        /**
         * This is a compile-time constant, readable as MockDialog.DELAY_MAX without an instance.
         */
        const val DELAY_MAX = 600_000
    }
}
