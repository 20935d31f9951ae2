/*
 * Runs the toolbar actions and the Mocks and Traces trees against a real server process that is
 * started from the project's .flowix folder. withWindow opens a project, builds the tool window,
 * rewrites flowix.yaml to free ports, finds the two trees and passes them to the test. perform
 * looks up an action by id in ActionManager, runs it, and then drains the event dispatch thread so
 * that UI changes are visible before anything is asserted. enabled reads the Run, Stop, Tracing
 * and Statistics presentations in that order, so [true, false, false, false] means the server is
 * stopped. Effects that come from the server arrive asynchronously and are polled with waitUntil.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.PluginFixture
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.ui.mockstree.MockTree
import com.altenex.flowix.jbplugin.ui.mockstree.TraceTree
import com.altenex.flowix.jbplugin.ui.panel.FlowixToolWindowFactory
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.util.ui.UIUtil
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent
import java.util.UUID
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.tree.TreePath
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.deleteExisting
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Run, Stop, Tracing and the server's notifications, as the toolbar buttons run them on a real server. */
class ServerActionsTest {
    /**
     * Chosen once per test instance; freePort only shows the port was free at the moment it was
     * probed.
     */
    private val localPort = freePort()
    private val managePort = freePort()

    @Test
    fun `Run starts the server, loads both trees and turns Run off and the others on`(@TempDir dir: Path) = withWindow(dir) { project, trees ->
        Files.createDirectories(dir.resolve(".flowix/traces/connection_1"))
        // One trace entry in one connection folder, so after Run the Traces tree has one folder
        // with one child.
        dir.resolve(".flowix/traces/connection_1/t.yaml").writeText("- id: \"${UUID.randomUUID()}\"\n  condition: \"select 1\"\n  transactionState: \"I\"\n")

        perform(project, RUN)

        // A running server turns Run off and Stop, Tracing and Statistics on.
        assertEquals(listOf(false, true, true, true), enabled(project))
        assertEquals("connection_1", trees.traces.root().getChildAt(0).toString())
        assertEquals(1, trees.traces.root().getChildAt(0).childCount)
    }

    @Test
    fun `Run with a busy management port or without the jar notifies and starts nothing`(@TempDir dir: Path) = withWindow(dir) { project, _ ->
        ServerSocket(managePort).use { perform(project, RUN) }
        assertTrue(PluginFixture.notifications.any { it.content == "Unable to create a management connection. Port $managePort may be busy" })

        // Deleting the server jar from .flowix makes the second Run fail before anything is
        // launched.
        val jar = project.service<ConfigService>().serverArtifactName
        dir.resolve(".flowix/$jar").deleteExisting()
        perform(project, RUN)
        assertTrue(PluginFixture.notifications.any { it.content == "Server file $jar not found. Please reopen the IDE" })
        // After both failures the buttons are still in the stopped state.
        assertEquals(listOf(true, false, false, false), enabled(project))
    }

    @Test
    fun `Stop quits the server, clears the trees and turns Run on again`(@TempDir dir: Path) = withWindow(dir) { project, trees ->
        Files.createDirectories(dir.resolve(".flowix/mocks/api"))
        perform(project, RUN)
        assertEquals(1, trees.mocks.root().childCount)

        perform(project, STOP)

        // The tree is cleared only once the server has actually quit, so it is polled rather than
        // checked at once.
        waitUntil { trees.mocks.root().childCount == 0 }
        assertEquals(listOf(true, false, false, false), enabled(project))
    }

    @Test
    fun `a server that cannot reach its database quits by itself and the window resets`(@TempDir dir: Path) =
        withWindow(dir, autonomous = false, databasePort = freePort()) { project, _ ->
            perform(project, RUN)

            // No database listens on the probed port and autonomous mode is off, so the server
            // gives up and quits by itself, and the buttons go back to the stopped state.
            waitUntil { enabled(project) == listOf(true, false, false, false) }
            assertTrue(PluginFixture.notifications.any { it.content == "Could not connect to the database server" })
        }

    @Test
    fun `queries while tracing is on show in the Traces tree, and none after it is off`(@TempDir dir: Path) =
        withWindow(dir, autonomous = false, databasePort = 5432) { project, trees ->
            perform(project, RUN)
            // This test needs a PostgreSQL server on 5432; the queries reach it through the
            // server's local port.
            perform(project, TRACE)
            query("select 42")
            val traces = dir.resolve(".flowix/traces")
            // The server writes trace files asynchronously, so the test waits for the first one.
            waitUntil { traceFiles(traces).isNotEmpty() }
            // the host's file watcher reports the new trace file
            SwingUtilities.invokeAndWait { vfsChanged(traceFiles(traces).first()) }

            // A tree node's userObject holds the parsed Mock, and condition is the traced SQL.
            val folder = trees.traces.root().getChildAt(0) as DefaultMutableTreeNode
            assertEquals("select 42", ((folder.getChildAt(0) as DefaultMutableTreeNode).userObject as Mock).condition)

            // The second TRACE toggles tracing off again; after that, another query must leave the
            // single trace file unchanged.
            perform(project, TRACE)
            val traced = traceFiles(traces).single().readText()
            query("select 43")
            assertEquals(traced, traceFiles(traces).single().readText())
        }

    @Test
    fun `the server's notifications show as the plugin's`(@TempDir dir: Path) = withWindow(dir) { project, _ ->
        dir.resolve(".flowix/mocks/broken.yaml").writeText("")

        // Run with an empty mock file present makes the server send a notification.
        perform(project, RUN)

        // Server notifications arrive asynchronously and are shown with the ERROR type.
        waitUntil { PluginFixture.notifications.any { it.content.startsWith("Yaml file is incorrect") } }
        assertEquals(NotificationType.ERROR, PluginFixture.notifications.first { it.content.startsWith("Yaml file is incorrect") }.type)
    }

    @Test
    fun `the Mocks tree shows the server's states, toggles by the icon, renames, removes, clears and follows the disk`(@TempDir dir: Path) =
        withWindow(dir) { project, trees ->
            val mocks = Files.createDirectories(dir.resolve(".flowix/mocks/api"))
            // Three ids: a and b share one file, and c is used in two files to create a duplicate.
            val (a, b, c) = List(3) { UUID.randomUUID() }
            mocks.resolve("a.yaml").writeText(mock(a, "on", "select 1", true) + mock(b, "off", "select 2", false))
            // From .flowix/mocks/api, ../ resolves to .flowix/mocks itself, so both duplicate
            // files sit next to the api folder.
            mocks.resolve("../dup1.yaml").writeText(mock(c, "broken", "select 3", true))
            mocks.resolve("../dup2.yaml").writeText(mock(c, "broken", "select 4", true))
            perform(project, RUN)
            val tree = trees.mocks
            // The state shown by the tree is read from the renderer's tool tip; the duplicate id
            // shows as broken, not as two mocks.
            waitUntil { state(tree, "broken") == "Broken: Found several mocks with the same id" }
            assertEquals(listOf("Enabled", "Disabled"), listOf(state(tree, "on"), state(tree, "off")))

            // Clicking the enabled icon writes the flag back into the YAML file on disk.
            clickIcon(tree, "on")
            assertTrue(Regex("name: \"on\"\\s+enabled: false").containsMatchIn(mocks.resolve("a.yaml").readText()))

            // The file is rewritten behind the tree's back and announced through the VFS event,
            // and select fails unless the new name shows up.
            mocks.resolve("a.yaml").writeText(mock(a, "renamed on disk", "select 1", true) + mock(b, "off", "select 2", false))
            SwingUtilities.invokeAndWait { vfsChanged(mocks.resolve("a.yaml")) }
            select(tree, "renamed on disk")

            // Deleting a single mock removes only that entry and leaves the rest of the file.
            select(tree, "off")
            key(tree, "flowix.delete.mock")
            assertTrue(b.toString() !in mocks.resolve("a.yaml").readText())

            // The rename prompt is answered with v2, so the api folder moves to mocks/v2.
            Messages.testInputDialog = java.util.function.Function { "v2" }
            select(tree, "api")
            key(tree, "flowix.rename.mock")
            assertTrue(Files.exists(dir.resolve(".flowix/mocks/v2/a.yaml")))

            select(tree, "mocks")
            // Deleting the mocks root asks for confirmation: NO keeps everything, and YES then
            // empties the folder and the tree.
            Messages.testDialog = java.util.function.ToIntFunction { Messages.NO }
            key(tree, "flowix.delete.mock")
            assertTrue(Files.exists(dir.resolve(".flowix/mocks/v2")))
            Messages.testDialog = java.util.function.ToIntFunction { Messages.YES }
            key(tree, "flowix.delete.mock")
            assertEquals(0, Files.list(dir.resolve(".flowix/mocks")).use { it.count() })
            assertEquals(0, tree.root().childCount)
        }

    @Test
    fun `a mock with a malformed id is reported and skipped, and the other mocks of its file still load`(@TempDir dir: Path) =
        withWindow(dir) { project, trees ->
            val broken = mock(UUID.randomUUID(), "broken", "select 2", true).replace(Regex("id: \"[^\"]+\""), "id: \"42\"")
            Files.createDirectories(dir.resolve(".flowix/mocks")).resolve("a.yaml")
                .writeText(broken + mock(UUID.randomUUID(), "kept", "select 1", true))

            perform(project, RUN)

            // select throws if "kept" is missing, so this also checks that the valid mock next to
            // the broken one still loaded.
            select(trees.mocks, "kept")
            assertTrue(PluginFixture.notifications.any { it.content.startsWith("Failed to parse mock in file a.yaml") })
        }

    @Test
    fun `the Traces tree renames, copies to mocks with a conflict check, removes and clears`(@TempDir dir: Path) =
        withWindow(dir) { project, trees ->
            val traces = Files.createDirectories(dir.resolve(".flowix/traces/connection_1"))
            traces.resolve("t.yaml").writeText(mock(UUID.randomUUID(), "", "select 1", true))
            traces.resolve("u.yaml").writeText(mock(UUID.randomUUID(), "", "select 2", true))
            perform(project, RUN)
            val tree = trees.traces
            val service = project.service<FlowixService>()

            // The rename prompt is answered with conn, and the folder object in the tree reflects
            // the new name.
            Messages.testInputDialog = java.util.function.Function { "conn" }
            select(tree, "connection_1")
            key(tree, "flowix.rename.trace")
            val folder = (tree.root().getChildAt(0) as DefaultMutableTreeNode).userObject as MockFolder
            assertEquals("conn", folder.name)

            // The conflict check turns true once mocks/copied exists, that is right after the
            // first copy.
            assertFalse(service.isTraceCopyConflict(folder.path, "copied"))
            service.copyTraceFolderToMocks(folder.path, "copied")
            assertTrue(service.isTraceCopyConflict(folder.path, "copied"))
            assertTrue(Files.exists(dir.resolve(".flowix/mocks/copied/t.yaml")))

            // Deleting one trace removes its file; deleting the traces root empties the folder.
            select(tree, "select 1")
            key(tree, "flowix.delete.trace")
            assertFalse(Files.exists(dir.resolve(".flowix/traces/conn/t.yaml")))
            select(tree, "traces")
            key(tree, "flowix.delete.trace")
            assertEquals(0, Files.list(dir.resolve(".flowix/traces")).use { it.count() })
        }

    @AfterEach
    fun resetDialogs() {
        // The canned dialog answers are static, so they are cleared after each test to keep them
        // from leaking into the next one.
        Messages.testDialog = null
        Messages.testInputDialog = null
    }

    /**
     * One YAML list item; concatenating several gives a file that holds several mocks.
     */
    private fun mock(id: UUID, name: String, condition: String, enabled: Boolean) =
        "- id: \"$id\"\n  name: \"$name\"\n  condition: \"$condition\"\n  transactionState: \"I\"\n  enabled: $enabled\n"

    /**
     * rowCount is read again on each pass, so rows revealed by expanding are expanded in turn and
     * the whole tree gets loaded.
     */
    private fun node(tree: JTree, label: String): DefaultMutableTreeNode {
        var row = 0
        while (row < tree.rowCount) tree.expandRow(row++)
        // first throws NoSuchElementException when no node has this label, which is how the tests
        // assert that a node is present.
        return tree.root().depthFirstEnumeration().toList().map { it as DefaultMutableTreeNode }.first { it.toString() == label }
    }

    private fun select(tree: JTree, label: String) {
        // Selection decides which node the tree's actions work on.
        tree.selectionPath = TreePath(node(tree, label).path)
    }

    private fun key(tree: JTree, action: String) {
        // Runs the binding from the tree's action map as its key stroke would, then waits for the
        // EDT work it queued.
        tree.actionMap.get(action).actionPerformed(ActionEvent(tree, ActionEvent.ACTION_PERFORMED, action))
        flushEdt()
    }

    /** The tool tip that the tree shows for the node's state. */
    private fun state(tree: JTree, label: String) = (tree.cellRenderer.getTreeCellRendererComponent(
        tree, node(tree, label), false, false, true, 0, false) as JLabel).toolTipText

    private fun clickIcon(tree: JTree, label: String) {
        // The tree needs a size before layout can give real row bounds.
        tree.setSize(400, 400)
        val bounds = tree.getPathBounds(TreePath(node(tree, label).path))!!
        // A click two pixels inside the node's bounds lands on the icon drawn at the start of the
        // row.
        tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, bounds.x + 2, bounds.y + 2, 1, false, MouseEvent.BUTTON1))
        flushEdt()
    }

    /**
     * Publishes the same after-change event the host's file watcher would send; callers run it on
     * the EDT through invokeAndWait.
     */
    private fun vfsChanged(file: Path) = ApplicationManager.getApplication().messageBus
        .syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(VFileContentChangeEvent(file.toString())))

    /**
     * The two trees found in the tool window, in the order withWindow passes them.
     */
    private class Trees(val mocks: JTree, val traces: JTree)

    /**
     * Both trees use DefaultMutableTreeNode roots.
     */
    private fun JTree.root() = model.root as DefaultMutableTreeNode

    /** Opens the tool window as the host does, points flowix.yaml at free ports, runs [block], then stops the server. */
    private fun withWindow(dir: Path, autonomous: Boolean = true, databasePort: Int = 5432, block: (Project, Trees) -> Unit) =
        PluginFixture.withProject(dir) { project ->
            val toolWindow = ToolWindowImpl("Flowix SQL")
            // The tool window is registered before its content is built, as the host does.
            ToolWindowManager.getInstance(project).registerToolWindow(toolWindow)
            FlowixToolWindowFactory().createToolWindowContent(project, toolWindow)
            val config = dir.resolve(".flowix/flowix.yaml")
            // Each replace only takes effect where the file holds exactly this default line; the
            // file is rewritten after the window is built and before the test runs Run.
            config.writeText(config.readText().replace("localPort: 10001", "localPort: $localPort")
                .replace("managePort: 7777", "managePort: $managePort").replace("port: 5432", "port: $databasePort")
                .replace("autonomousMode: false", "autonomousMode: $autonomous"))
            // single() fails unless exactly one MockTree and exactly one TraceTree are found.
            val all = UIUtil.uiTraverser(toolWindow.component).filter(JTree::class.java).toList()
            block(project, Trees(all.filterIsInstance<MockTree>().single(), all.filterIsInstance<TraceTree>().single()))
        }

    /**
     * The data context answers only the PROJECT key, which is all these actions read.
     */
    private fun event(project: Project) = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null,
        DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })

    private fun perform(project: Project, id: String) {
        // The action runs directly, without a real button or input event behind it.
        ActionManager.getInstance().getAction(id).actionPerformed(event(project))
        flushEdt()
    }

    /** Whether Run, Stop, Tracing and Statistics are enabled. */
    private fun enabled(project: Project) = listOf(RUN, STOP, TRACE, STAT).map { id ->
        event(project).also { ActionManager.getInstance().getAction(id).update(it) }.presentation.isEnabled
    }

    /**
     * Connects through the server's local port with the default postgres account, so the query
     * passes through the server and can be traced.
     */
    private fun query(sql: String) =
        DriverManager.getConnection("jdbc:postgresql://localhost:$localPort/postgres?sslmode=disable", "postgres", "postgres")
            .use { it.createStatement().executeQuery(sql).close() }

    /**
     * Files.walk recurses into the per-connection subfolders.
     */
    private fun traceFiles(traces: Path) = Files.walk(traces).use { s -> s.filter { it.toString().endsWith(".yaml") }.toList() }

    /**
     * An empty invokeAndWait returns only after every EDT event queued before it has run.
     */
    private fun flushEdt() = SwingUtilities.invokeAndWait {}

    private fun waitUntil(condition: () -> Boolean) {
        // Gives up after 15 s, and drains the EDT before each check so that UI updates count.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            flushEdt()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(100)
        }
    }

    private companion object {
        /**
         * Action ids as registered for the toolbar buttons, looked up through ActionManager.
         */
        const val RUN = "com.altenex.flowix.jbplugin.actions.RunAction"
        const val STOP = "com.altenex.flowix.jbplugin.actions.StopAction"
        const val TRACE = "com.altenex.flowix.jbplugin.actions.TraceAction"
        const val STAT = "com.altenex.flowix.jbplugin.actions.StatAction"

        /**
         * Port 0 asks the OS for a free port, and the socket is closed again at once so the port
         * can be used.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
