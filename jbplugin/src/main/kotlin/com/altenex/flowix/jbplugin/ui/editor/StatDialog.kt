/*
 * Shows a dialog that lists recorded queries, with live totals and a read-only details pane for
 * the selected query. The constructor fills a shared list model and subscribes to QUERY_EVENT on
 * the project message bus. Each event appends the query, recounts totals and mocks, and scrolls to
 * it. In createCenterPanel, list selection copies the chosen query into a QueryModel whose
 * observable properties drive the bound fields. The toolbar exports every listed query to a
 * user-chosen CSV file, and a second action publishes the selected query's mock on MOCK_ID_EVENT.
 */
package com.altenex.flowix.jbplugin.ui.editor

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.crop
import com.altenex.flowix.jbplugin.data.Query
import com.altenex.flowix.jbplugin.listeners.QueryEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.exportStatistic
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.ui.Icons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.ex.FileSaverDialogImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import java.nio.file.Paths
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import javax.swing.DefaultListModel
import javax.swing.JComponent

class StatDialog(private val project: Project, queries: List<Query>) : DialogWrapper(project) {

    private val listModel = DefaultListModel<Query>()
    private val queriesCount = AtomicProperty(queries.size)
    /**
     * Counted once from the constructor argument, for example 5 queries of which 2 have a mock
     * gives 2; after that only the event handler changes it.
     */
    private val mockedQueriesCount = AtomicProperty(queries.filter { it.mock != null }.size)

    /**
     * Falls back to STUB when no queries are given, so the bound detail fields always have a
     * source value.
     */
    private val selectedQuery = QueryModel(queries.firstOrNull() ?: STUB)

    /**
     * Uses the IntelliJ logger when an application instance exists; otherwise it logs through
     * SoutLogger.
     */
    private val log: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(this::class.java)
    } else {
        SoutLogger(this::class.java)
    }
    /**
     * Stays null until createCenterPanel assigns it, which is why the event handler calls it
     * through a safe call.
     */
    private var list: JBList<Query>? = null

    init {
        // The model is filled before init(), so the list built during init() already shows the
        // initial queries.
        queries.forEach(listModel::addElement)

        // DialogWrapper's init() builds the UI by calling createCenterPanel, so it must run here
        // in the constructor, once.
        init()
        title = "Statistics"

        // The connection is tied to the dialog's disposable, so events stop reaching this handler
        // once the dialog is disposed.
        project.messageBus.connect(disposable).subscribe(Topics.QUERY_EVENT, QueryEvent {
            log.debug("Query event received $it")
            listModel.addElement(it)
            queriesCount.set(listModel.size())
            // Recounts mocks over the whole model on every event. For example, 3 queries with 1
            // mock plus a mocked event gives totals 4 and 2.
            mockedQueriesCount.set(Collections.list(listModel.elements()).filter { it.mock != null }.size)
            // keep the newest query in view once the list exists
            list?.ensureIndexIsVisible(listModel.size() - 1)
        })
    }

    override fun createCenterPanel(): JComponent {

        // A local list that shadows the field, so the listener and the panel use the same
        // instance.
        val list = JBList(listModel)
        list.addListSelectionListener {
            // A cleared selection keeps the details of the last selected query.
            list.selectedValue?.let { selectedQuery.update(it) }
        }
        // Stored so the message bus handler can scroll to newly added queries.
        this.list = list

        return panel {
            row {
                panel {
                    row {
                        actButton(object : AnAction("Export to CSV", null, Icons.EXPORT) {
                            override fun actionPerformed(e: AnActionEvent) {
                                // With an empty list the action does nothing and no file dialog is
                                // shown.
                                if (listModel.elements().hasMoreElements()) {
                                    val fileSaverDialog = FileSaverDialogImpl(
                                        FileSaverDescriptor(
                                            "Export to CSV",
                                            "Export to CSV",
                                            "csv"
                                        ), null
                                    )

                                    val configService = project.service<ConfigService>()
                                    // The dialog opens in the config directory with
                                    // "statistic.csv" as the suggested name. It returns null when
                                    // cancelled, which skips the export. The chosen file may not
                                    // exist yet, so its virtual file is looked up after the export.
                                    val f = fileSaverDialog.save(Paths.get(configService.configPath), "statistic.csv")
                                    f?.file?.run {
                                        // Snapshots the model into a list so the export sees a
                                        // fixed set of queries even if events add more meanwhile.
                                        val elements = Collections.list(listModel.elements())
                                        exportStatistic(elements, this.toPath())
                                        notifyInfo("Exported to $this")

                                        // The return leaves actionPerformed when no virtual file
                                        // is found, so the file is not opened but the notification
                                        // has already been shown.
                                        FileEditorManager.getInstance(project).openFile(f.virtualFile ?: return)
                                    }
                                }
                            }
                        })
                    }
                    row {
                        scrollCell(list).applyToComponent {
                            cellRenderer = listCellRenderer {
                                // The icon shows only whether the query has a mock.
                                icon(if (value.mock != null) Icons.MOCK_ON_FLY else Icons.MOCK_DISABLED)
                                // List rows show the query text shortened with crop to
                                // QUERY_ITEM_LENGTH.
                                text(value.query.crop(QUERY_ITEM_LENGTH))
                            }
                        }.align(Align.FILL)
                    }
                    row {
                        label("Total:")
                        // Read-only and bound to the property, so it refreshes whenever the event
                        // handler sets a new count.
                        textField().bindIntText(queriesCount).applyToComponent { isEditable = false }.columns(4)
                        label("Mocked:")
                        textField().bindIntText(mockedQueriesCount).applyToComponent { isEditable = false }.columns(4)
                    }
                }
                panel {
                    row("Query:") {
                        textArea().bindText(selectedQuery.query).applyToComponent { isEditable = false }.rows(3)
                            .columns(40)
                    }
                    row {
                        label("Columns:")
                        textField().bindIntText(selectedQuery.columns).applyToComponent { isEditable = false }
                            .columns(10)
                        label("Rows:")
                        textField().bindIntText(selectedQuery.rows).applyToComponent { isEditable = false }
                            .columns(10)
                        // The label and the navigate button appear only while the selected query
                        // has a mock.
                        label("Mock:").visibleIf(selectedQuery.mocked)
                        actButton(selectedQuery.mocked, object : AnAction("Navigate to mock", null, Icons.EDIT) {
                            override fun actionPerformed(e: AnActionEvent) {
                                // A null mock sends nothing.
                                selectedQuery.mock.get()?.let {
                                    project.submitEvent(Topics.MOCK_ID_EVENT, it)
                                }
                            }

                        })
                    }
                    row("Start time:") {
                        textField().bindText(selectedQuery.startTime).applyToComponent { isEditable = false }
                    }
                    row("Duration:") {
                        textField().bindText(selectedQuery.duration).applyToComponent { isEditable = false }
                    }
                }
            }
        }
    }

    /**
     * Holds observable copies of one query's fields for the details pane. update swaps in another
     * query without rebuilding the bound components.
     */
    class QueryModel(originalQuery: Query) {
        private val propertyGraph = PropertyGraph()

        var query = propertyGraph.property(originalQuery.query)
        /**
         * mock and mocked are standalone properties, not created from propertyGraph. mocked is
         * kept equal to mock != null by the constructor and update.
         */
        var mock = AtomicProperty(originalQuery.mock)
        var mocked = AtomicBooleanProperty(originalQuery.mock != null)
        var startTime = propertyGraph.property(formatDefault(originalQuery.startTime))
        var duration = propertyGraph.property(originalQuery.duration)
        var columns = propertyGraph.property(originalQuery.columns)
        var rows = propertyGraph.property(originalQuery.rows)

        /**
         * Sets all seven properties, so no field keeps a value from the previously selected query.
         */
        fun update(originalQuery: Query) {
            query.set(originalQuery.query)
            mock.set(originalQuery.mock)
            mocked.set(originalQuery.mock != null)
            startTime.set(formatDefault(originalQuery.startTime))
            duration.set(originalQuery.duration)
            columns.set(originalQuery.columns)
            rows.set(originalQuery.rows)
        }

        private fun formatDefault(instant: Instant): String {
            // Uses the system default zone, with a colon before the milliseconds. For example, a
            // local time of 14:05:09.042 becomes 14:05:09:042.
            return instant.atZone(ZoneOffset.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss:SSS"))
        }
    }

    companion object {
        /**
         * The maximum length passed to crop for list row text.
         */
        const val QUERY_ITEM_LENGTH = 30
        /**
         * Used only as the initial details source when the dialog opens with no queries.
         */
        val STUB = Query("", null, Instant.EPOCH, Instant.EPOCH, 0, 0)
    }
}
