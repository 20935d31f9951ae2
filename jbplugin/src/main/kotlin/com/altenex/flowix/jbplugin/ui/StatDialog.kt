/*
 * Shows a non-modal dialog that lists executed queries, with totals, a detail pane for the
 * selected query, CSV export and a jump to a query's mock. The list model is filled from the
 * constructor's queries and grows as QUERY_EVENT messages arrive on the project message bus. Each
 * arrival recomputes the total and mocked counts, which are held in observable properties bound to
 * read-only fields. Selecting a row copies that query into QueryModel, whose properties drive the
 * detail fields and whether the mock button is shown. The bus connection is tied to the dialog's
 * disposable, so it is released when the dialog is disposed.
 */
package com.altenex.flowix.jbplugin.ui

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.crop
import com.altenex.flowix.jbplugin.data.Query
import com.altenex.flowix.jbplugin.listeners.QueryEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.exportStatistic
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.ui.editor.actButton
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.ex.FileSaverDialogImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections

import java.nio.file.Paths

import javax.swing.DefaultListModel
import javax.swing.JComponent

class StatDialog(private val project: Project, queries: List<Query>) : DialogWrapper(project) {

    /**
     * Single store of displayed queries, shared by the list, the counts and the export, so all
     * three always see the same entries.
     */
    private val listModel = DefaultListModel<Query>().apply { queries.forEach { addElement(it) } }
    private val queriesCount = AtomicProperty(queries.size)
    /**
     * Number of queries with a non-null mock, kept in step by the event handler in init.
     */
    private val mockedQueriesCount = AtomicProperty(queries.filter { it.mock != null }.size)
    /**
     * With no queries the detail pane starts from STUB, and empty=true makes the start time show
     * ZERO_TIME instead of formatting the epoch instant.
     */
    private val selectedQuery = QueryModel(queries.firstOrNull() ?: STUB, queries.isEmpty())

    /**
     * Picks the IDE logger when an application instance exists and falls back to SoutLogger
     * otherwise, so the dialog can be built outside a running IDE.
     */
    private val log: LoggerFacade =  if (ApplicationManager.getApplication() != null) {
        IJLogger(StatDialog::class.java)
    } else {
        SoutLogger(StatDialog::class.java)
    }
    /**
     * Assigned in createCenterPanel and null before that, which is why the event handler scrolls
     * through a safe call.
     */
    private var list: JBList<Query>? = null

    companion object {
        /**
         * Maximum length of the query text shown in each list row, passed to crop.
         */
        const val QUERY_ITEM_LENGTH = 30
        /**
         * Zero placeholder in the same HH:mm:ss:SSS shape that formatDefault produces.
         */
        const val ZERO_TIME = "00:00:00:000"
        /**
         * Placeholder query with empty text, no mock, epoch times and zero columns and rows, used
         * only when the dialog opens with no queries.
         */
        val STUB: Query = Query(
            query = "",
            mock = null,
            startTime = Instant.EPOCH,
            endTime = Instant.EPOCH,
            columns = 0,
            rows = 0
        )
    }

    init {
        // Non-modal so the IDE stays usable while new queries keep arriving in the list.
        isModal = false
        // DialogWrapper.init() calls createCenterPanel, so list is set before the subscription
        // below can deliver events.
        init()
        title = "Statistics"

            project.messageBus.connect(disposable)
                .subscribe(
                    Topics.QUERY_EVENT,
                    QueryEvent { query ->
                        log.debug("Query event received $query")
                        // Appending to the shared model makes the JBList show the new row without
                        // rebuilding the panel.
                        listModel.addElement(query)
                        queriesCount.set(listModel.size)
                        // Recounts by scanning the whole model instead of incrementing, e.g. 3
                        // queries with 1 mocked plus a new mocked query gives total 4 and mocked
                        // 2.
                        val mocked =
                            Collections.list(listModel.elements()).filter { model -> model.mock != null }.size
                        mockedQueriesCount.set(mocked)
                        // Scrolls to the newest entry at index size - 1.
                        list?.ensureIndexIsVisible(listModel.size - 1)
                    }
                )
    }

    override fun createCenterPanel(): JComponent {
        // The list is built on listModel itself, so rows added later by events appear in it
        // directly.
        val list = JBList(listModel).apply {
            this.toolTipText = "Statistics list"
            addListSelectionListener {
                // selectedValue is null when the selection is cleared; the detail pane then keeps
                // showing the last selected query.
                this.selectedValue?.let { selectedQuery.update(it) }
            }
        }
        this.list = list

        return panel {
            row {
                panel {
                    row {
                        actButton(
                            object : AnAction("Export to CSV", null, Icons.EXPORT) {
                                override fun actionPerformed(e: AnActionEvent) {
                                    // Export is skipped entirely when the model is empty, so no
                                    // file dialog opens.
                                    if (listModel.elements().hasMoreElements()) {
                                        val dialog =
                                            FileSaverDialogImpl(
                                                FileSaverDescriptor(
                                                    "Export to CSV",
                                                    "Export to CSV",
                                                    "csv"
                                                ),
                                                null
                                            )
                                        val configService = project.service<ConfigService>()
                                        // The configured path is the dialog's starting directory
                                        // and statistics.csv the suggested file name.
                                        val path = Paths.get(configService.configPath)
                                        // save returns null when the user cancels, in which case
                                        // nothing is written.
                                        val fileWrapper = dialog.save(path, "statistics.csv")
                                        fileWrapper?.file?.let {
                                            val nioPath = it.toPath()
                                            // Exports a snapshot of the model as it is at click
                                            // time.
                                            exportStatistic(Collections.list(listModel.elements()), nioPath)
                                            // Refreshes the virtual file system so the file just
                                            // written can be found and opened in an editor; if it
                                            // still cannot be found, an error notification is
                                            // shown instead.
                                            val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nioPath)
                                            if (vFile == null) {
                                                notifyError("Could not find $nioPath")
                                            } else {
                                                notifyInfo("Exported to $it")
                                                FileEditorManager.getInstance(project).openFile(vFile)
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                    row {
                        scrollCell(list).applyToComponent {
                            cellRenderer = listCellRenderer {
                                // The row icon tells at a glance whether the query had a mock.
                                icon(if (value.mock != null) {
                                    Icons.MOCK_ON_FLY
                                } else {
                                    Icons.MOCK_DISABLED
                                })
                                text(value.query.crop(QUERY_ITEM_LENGTH))
                            }
                        }.align(Align.FILL)
                    }
                    row {
                        label("Total:")
                        // Read-only field bound to queriesCount, so it changes whenever the event
                        // handler sets a new total.
                        textField()
                            .bindIntText(queriesCount)
                            .applyToComponent { toolTipText = "Statistics total"; this.isEditable = false }
                            .columns(4)
                        label("Mocked:")
                        textField()
                            .bindIntText(mockedQueriesCount)
                            .applyToComponent { toolTipText = "Statistics mocked"; this.isEditable = false }
                            .columns(4)
                    }

                }
                panel {
                    row("Query:") {
                        textArea()
                            .bindText(selectedQuery.query)
                            .applyToComponent { toolTipText = "Statistics query"; this.isEditable = false }
                            .rows(3)
                            .columns(40)
                    }
                    row {
                        label("Columns:")
                        textField().bindIntText(selectedQuery.columns)
                            .applyToComponent { toolTipText = "Statistics columns"; this.isEditable = false }
                            .columns(10)
                        label("Rows:")
                        textField().bindIntText(selectedQuery.rows)
                            .applyToComponent {  toolTipText = "Statistics rows"; this.isEditable = false }
                            .columns(10)
                        // Both the label and the navigate button are shown only while the selected
                        // query has a mock.
                        label("Mock:").visibleIf(selectedQuery.mocked)
                        actButton(
                            selectedQuery.mocked,
                            object : AnAction("Navigate to mock", null, Icons.EDIT) {
                                override fun actionPerformed(e: AnActionEvent) {
                                    // Reads the mock from the model and publishes it on
                                    // MOCK_ID_EVENT only when it is not null.
                                    val id = selectedQuery.mock.get()
                                    if (id != null) {
                                        project.submitEvent(Topics.MOCK_ID_EVENT, id)
                                    }
                                }
                            })
                    }
                    row("Start time:") {
                        textField().bindText(selectedQuery.startTime)
                            .applyToComponent { toolTipText = "Statistics start time"; this.isEditable = false }
                    }
                    row("Duration:") {
                        textField().bindText(selectedQuery.duration)
                            .applyToComponent { toolTipText = "Statistics duration"; this.isEditable = false }
                    }
                }
            }
        }
    }


    /**
     * Observable copy of one query for the detail pane; update overwrites every property so all
     * bound fields switch together.
     */
    class QueryModel(originalQuery: Query, empty: Boolean) {
        private val propertyGraph = PropertyGraph()
        var query: GraphProperty<String> = propertyGraph.property(originalQuery.query)
        /**
         * mock and mocked are plain atomic properties outside the graph; update keeps mocked equal
         * to mock != null.
         */
        var mock = AtomicProperty(originalQuery.mock)
        var mocked = AtomicBooleanProperty(originalQuery.mock != null)
        /**
         * The empty flag matters only here at construction; update never uses ZERO_TIME.
         */
        var startTime: GraphProperty<String> = propertyGraph.property(
            if (empty) {
                ZERO_TIME
            } else {
                originalQuery.startTime.formatDefault()
            }
        )
        /**
         * Duration is taken as the ready-made string from Query and shown unchanged.
         */
        var duration: GraphProperty<String> = propertyGraph.property(originalQuery.duration)
        var columns: GraphProperty<Int> = propertyGraph.property(originalQuery.columns)
        var rows: GraphProperty<Int> = propertyGraph.property(originalQuery.rows)

        fun update(originalQuery: Query) {
            query.set(originalQuery.query)
            mock.set(originalQuery.mock)
            mocked.set(originalQuery.mock != null)
            // Always formats the instant, so selecting any row replaces the ZERO_TIME placeholder.
            startTime.set(originalQuery.startTime.formatDefault())
            duration.set(originalQuery.duration)
            columns.set(originalQuery.columns)
            rows.set(originalQuery.rows)
        }

        /**
         * Formats in the system default zone, e.g. Instant.EPOCH in a UTC+2 zone gives
         * 02:00:00:000.
         */
        private fun Instant.formatDefault(): String {
            return this.atZone(ZoneOffset.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss:SSS"))
        }
    }
}
