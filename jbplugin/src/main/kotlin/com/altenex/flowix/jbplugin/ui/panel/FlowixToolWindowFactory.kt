/*
 * Builds the plugin's tool window: a toolbar above two tabs, one holding a mock tree and one a
 * trace tree, each rooted at a MockFolder node. FlowixWindow listens to project message bus topics
 * and to virtual file system changes. On each one it turns the current tree into tree elements,
 * lets FlowixService load or update them, and installs a freshly built root node. Mouse clicks,
 * popup menus and Delete/F2 bindings send user edits to the service first and then patch or
 * rebuild the Swing model. Per-tree expansion maps let rebuilt trees be re-expanded.
 */
package com.altenex.flowix.jbplugin.ui.panel

import com.altenex.flowix.jbplugin.ProjectContext
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.data.TreeObject
import com.altenex.flowix.jbplugin.listeners.MockIdEvent
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.altenex.flowix.jbplugin.listeners.StringMessageEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.ui.editor.MockDialog
import com.altenex.flowix.jbplugin.ui.mockstree.MockTree
import com.altenex.flowix.jbplugin.ui.mockstree.TraceTree
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidatorEx
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.NonEmptyInputValidator
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.content.ContentFactory

import java.awt.BorderLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.UUID

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/**
 * Platform entry point that creates one FlowixWindow per call and adds its panel to the tool
 * window as a single untitled content.
 */
class FlowixToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val flowixWindow = FlowixWindow(project)
        val content = ContentFactory.getInstance().createContent(flowixWindow.getRootContent(), null, false)
        toolWindow.contentManager.addContent(content)
    }

    /**
     * The tool window is offered for every project, with no condition.
     */
    override fun shouldBeAvailable(project: Project) = true

    /**
     * Owns both trees and every listener for one project. Kotlin runs property initializers and
     * init blocks in textual order, so the expansion maps and tabbedPane exist before getTraceTree
     * and getMockTree use them, and both trees exist before init subscribes handlers that read
     * them.
     */
    class FlowixWindow(val project: Project) {
        private val flowixService: FlowixService = project.service()
        private val contentPanel = JPanel()
        /**
         * Keys are tree path strings built by joining node toString values with "/", as
         * renameFolder remaps them. Each map is handed to addExpansionListener and later to
         * expandTreeNodes to restore expansion after a root swap.
         */
        private val traceExpansionMap = mutableMapOf<String, Boolean>()
        private val mockExpansionMap = mutableMapOf<String, Boolean>()

        private val tabbedPane = JBTabbedPane()

        private val traceTree: JTree = getTraceTree()

        private val mockTree: JTree = getMockTree()

        private val logger: Logger = Logger.getInstance(FlowixWindow::class.java)

        init {
            // Stores the project in the shared ProjectContext before the service is initialized at
            // the end of this block.
            ProjectContext.project = project
            val messageBusConnection = project.messageBus.connect()

            messageBusConnection.subscribe(Topics.TRACE_FILES_RELOAD_EVENT,
                RunEvent {
                    // Trace reload: the current tree becomes tree elements, the service loads
                    // traces into them, and the rebuilt nodes replace the root; expansion is not
                    // restored in this handler.
                    val treeFolders = traces.toTreeElement()
                    flowixService.loadTraces(treeFolders)
                    val newNodes = treeFolders.toTreeNode()
                    traceTree.model.castToMutable().setRoot(newNodes)
                    logger.debug("event: TRACE_FILES_RELOAD_EVENT")
                }
            )

            messageBusConnection.subscribe(Topics.MOCK_FILES_RELOAD_EVENT,
                RunEvent {
                    val treeFolders = mocks.toTreeElement()
                    flowixService.loadMocks(treeFolders)
                    val newNodes = treeFolders.toTreeNode()
                    mockTree.model.castToMutable().setRoot(newNodes)
                    logger.debug("event: MOCK_FILES_RELOAD_EVENT")
                }
            )

            // Clearing only empties the root's children in place and reloads the model; the
            // service is not called, and the root node itself is kept.
            messageBusConnection.subscribe(Topics.MOCK_TREE_CLEARING_EVENT,
                RunEvent {
                    val rootNode = mocks
                    rootNode.removeAllChildren()
                    mockTree.model.castToMutable().reload()
                    logger.debug("event: MOCK_TREE_CLEARING_EVENT")
                }
            )

            messageBusConnection.subscribe(Topics.TRACE_TREE_CLEARING_EVENT,
                RunEvent {
                    val rootNode = traces
                    rootNode.removeAllChildren()
                    traceTree.model.castToMutable().reload()
                    logger.debug("event: TRACE_TREE_CLEARING_EVENT")
                }
            )

            messageBusConnection.subscribe(
                VirtualFileManager.VFS_CHANGES,
                object : BulkFileListener {
                    override fun after(events: List<VFileEvent>) {
                        // VFS events are ignored until the service reports ready, so changes made
                        // while it is still initializing do not trigger reloads.
                        if (!flowixService.ready) {
                            return
                        }
                        // Both trees are rebuilt once per event, not once per batch. A batch of
                        // three events rebuilds each tree three times, and each rebuild starts
                        // from the root the previous one installed, since mocks and traces read
                        // the current model root.
                        for (event in events) {
                            val treeFolders = mocks.toTreeElement()
                            // The service decides from the event path whether the mock elements
                            // need reloading, but the root is replaced and re-expanded either way.
                            flowixService.loadMocksIfRequired(event.path, treeFolders)
                            mockTree.model.castToMutable().setRoot(treeFolders.toTreeNode())
                            // A replaced root loses the JTree's expansion state, so it is restored
                            // from the map right after setRoot.
                            expandTreeNodes(mocks, mockTree, mockExpansionMap)

                            // a moved file is matched against the traces by its previous location
                            val path = if (event is VFileMoveEvent) event.oldPath else event.path
                            val traceFolders = traces.toTreeElement()
                            flowixService.loadTracesIfRequired(path, traceFolders)
                            traceTree.model.castToMutable().setRoot(traceFolders.toTreeNode())
                            expandTreeNodes(traces, traceTree, traceExpansionMap)

                            logger.debug("event: VFS_CHANGES ${event.path}")
                        }
                    }
                })

            messageBusConnection.subscribe(Topics.UPDATE_LOADED_LIST_EVENT,
                StringMessageEvent {
                    // The event's string payload is passed along with the current mock elements;
                    // the tree model is not rebuilt here.
                    flowixService.updateLoadedMocks(it, mocks.toTreeElement())
                    logger.debug("event: UPDATE_CORRUPTED_LIST_EVENT")
                }
            )
            messageBusConnection.subscribe(Topics.MOCK_ID_EVENT,
                MockIdEvent { mockId ->
                    if (SwingUtilities.isEventDispatchThread()) {
                        navigateToMock(mockId)
                    } else {
                        SwingUtilities.invokeLater { navigateToMock(mockId) }
                    }
                }
            )

            // Runs after every subscription above exists, so reload events published during
            // initialization find their handlers registered.
            flowixService.initialize()
        }

        /**
         * Getters with no backing field: each read returns the model's current root, so they stay
         * correct after setRoot replaces it.
         */
        private val traces
            get() = traceTree.model.castToMutable().root.castToMutableTreeNode()

        private val mocks
            get() = mockTree.model.castToMutable().root.castToMutableTreeNode()

        private fun getMockTree(): JTree {
            // The root is a MockFolder named "mocks" with an empty path, and MockTree gets its own
            // message bus connection.
            val tree = MockTree(project.messageBus.connect(), DefaultMutableTreeNode(MockFolder("mocks", "", true)))
            addExpansionListener(tree, mockExpansionMap)
            tree.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    // Only left clicks act: a single click may toggle state and a double click on
                    // a mock opens its editor.
                    if (SwingUtilities.isLeftMouseButton(e!!)) {
                        val path = tree.getPathForLocation(e.x, e.y)
                        if (path != null) {
                            val node: DefaultMutableTreeNode = path.lastPathComponent.castToMutableTreeNode()
                            // The toggle goes on only for a Mock or a non-root MockFolder, and
                            // only when clickOnIcon accepts the hit; a click on the root folder
                            // never toggles.
                            if (e.clickCount == 1) {
                                // a single click toggles the state only when it hits the node's icon
                                if ((node.userObject !is Mock && (node.userObject !is MockFolder || node == mockTree.model.root)) || !clickOnIcon(
                                        tree,
                                        e,
                                        node,
                                        path
                                    )
                                ) {
                                    return
                                }
                                // The service switches the element's state, then reload(node)
                                // refreshes that node and its subtree without rebuilding the rest
                                // of the model.
                                flowixService.switchState(node.toTreeElement())
                                tree.model.castToMutable().reload(node)
                            } else if (e.clickCount == 2) {
                                val userObject = node.userObject
                                if (userObject is Mock) {
                                    openMockEditor(userObject)
                                }
                            }
                        }
                    }
                }

                override fun mousePressed(e: MouseEvent?) {
                    if (flowixService.ready) {
                        // The popup opens on press rather than click and only once the service is
                        // ready; every user object is assumed to be a TreeObject.
                        if (SwingUtilities.isRightMouseButton(e!!)) {
                            val path = tree.getPathForLocation(e.x, e.y)
                            if (path != null) {
                                val node = path.lastPathComponent as? DefaultMutableTreeNode
                                if (node != null) {
                                    val obj = node.userObject
                                    if (obj != null) {
                                        // The same tree is passed for both the tree and mockTree
                                        // parameters.
                                        showPopupMenu(tree, obj as TreeObject, node, e, tree)
                                    }
                                }
                            }
                        }
                    }
                }
            })
            // A JTree shows per-cell tooltips only after it is registered with the shared
            // ToolTipManager.
            ToolTipManager.sharedInstance().registerComponent(tree)
            // Delete and F2 act on the current selection; with nothing selected they do nothing.
            bindDeleteAction(tree, "flowix.delete.mock") {
                val node = selectedNode(tree) ?: return@bindDeleteAction
                deleteMockNode(node, tree)
            }
            bindRenameAction(tree, "flowix.rename.mock") {
                val node = selectedNode(tree) ?: return@bindRenameAction
                renameFolder(node, tree, trace = false)
            }
            return tree
        }

        /**
         * Looks up the mock by id in the current mock root; an unknown id reports an error and
         * stops. Tab 0 is the Mocks tab because getRootContent adds it first, and the tabCount
         * guard covers the time before any tab exists. The node is selected and scrolled into view
         * before the editor opens.
         */
        private fun navigateToMock(mockId: UUID) {
            val node = findMockNode(mocks, mockId)
            if (node == null) {
                notifyError("Mock $mockId not found")
                return
            }
            if (tabbedPane.tabCount > 0) {
                tabbedPane.selectedIndex = 0
            }
            val path = TreePath(node.path)
            mockTree.selectionPath = path
            mockTree.scrollPathToVisible(path)
            openMockEditor(node.userObject as Mock)
        }

        /**
         * Depth-first preorder search: the lazy sequence stops at the first match, so with
         * duplicate ids the earliest node in preorder wins. Returns null when no node in the
         * subtree holds the id.
         */
        private fun findMockNode(node: DefaultMutableTreeNode, mockId: UUID): DefaultMutableTreeNode? {
            if ((node.userObject as? Mock)?.id == mockId) {
                return node
            }
            return node.children().asSequence()
                .map { it as DefaultMutableTreeNode }
                .mapNotNull { findMockNode(it, mockId) }
                .firstOrNull()
        }

        /**
         * The first callback saves only this mock and then clears the selection; the second one
         * only clears the selection.
         */
        private fun openMockEditor(mock: Mock) {
            MockDialog(
                project,
                mock,
                MockType.MOCK,
                {
                    flowixService.saveMocks(listOf(mock))
                    mockTree.clearSelection()
                },
                {
                    mockTree.clearSelection()
                },
                modelsContext = flowixService.modelsContext
            ).show()
        }

        /**
         * Rebuilds the mock tree. renamedFolder carries the old and new storage paths of a
         * just-renamed folder. For example, with old "a/b" and new "a/c", a saved state keyed
         * "a/b/x" is re-keyed to "a/c/x", so it lands on the renamed folder's child in the new
         * tree.
         */
        private fun reloadMockTree(renamedFolder: Pair<String, String>? = null) {
            // keep the enabled/disabled states across the reload, following a renamed folder
            val folderStates = mutableMapOf<String, Boolean>()
            val mockStates = mutableMapOf<UUID, MockState>()
            collectMockTreeState(mocks, folderStates, mockStates)
            val stateFolderStates = renamedFolder?.let { (oldPath, newPath) ->
                folderStates.mapKeys { (path, _) -> path.withRenamedPrefix(oldPath, newPath) }
            } ?: folderStates
            // States are restored onto the new nodes before setRoot, so the installed model
            // already shows them, and expansion is reapplied once the root is in place.
            val treeFolders = mocks.toTreeElement()
            flowixService.loadMocks(treeFolders)
            val newNodes = treeFolders.toTreeNode()
            restoreMockTreeState(newNodes, stateFolderStates, mockStates)
            mockTree.model.castToMutable().setRoot(newNodes)
            expandTreeNodes(mocks, mockTree, mockExpansionMap)
        }

        /**
         * Same rebuild for traces, without preserving folder or mock states.
         */
        private fun reloadTraceTree() {
            val treeFolders = traces.toTreeElement()
            flowixService.loadTraces(treeFolders)
            traceTree.model.castToMutable().setRoot(treeFolders.toTreeNode())
            expandTreeNodes(traces, traceTree, traceExpansionMap)
        }

        /**
         * A mock gets only Remove. A folder gets Add Folder and Add Mock, plus either Rename and
         * Remove or, for the root, Clear Folder.
         */
        private fun showPopupMenu(
            tree: JTree,
            obj: TreeObject,
            node: DefaultMutableTreeNode,
            e: MouseEvent,
            mockTree: MockTree
        ) {
            val dataContext = DataManager.getInstance().getDataContext(mockTree)
            if (obj is Mock) {
                val actions = arrayOf(action("Remove") {
                    deleteMockNode(node, mockTree)
                })
                showPopup(e, dataContext, *actions)
            } else {
                // The node's path is joined from node toString values with "/"; it serves both as
                // the service path for new items and for the root check below.
                val nodePath = node.path.joinToString("/") { it.toString() }
                val actions = mutableListOf<AnAction>().apply {
                    add(action("Add Folder") {
                        val folderName = Messages.showInputDialog(
                            project,
                            "New folder:",
                            "Enter a Folder Name",
                            null,
                            "folder",
                            NonEmptyInputValidator()
                        )
                        if (folderName != null) {
                            // The new node's MockFolder path is the same joined string passed to
                            // newFolder. The node is inserted directly without rebuilding the
                            // tree, and only the new node is reloaded.
                            flowixService.newFolder(nodePath + "/" + folderName)
                            val folder = DefaultMutableTreeNode(MockFolder(folderName, "$nodePath/$folderName", true))
                            node.add(folder)
                            tree.model.castToMutable().reload(folder)
                        }
                    })
                    // A node whose joined path is exactly "mocks" gets Clear Folder instead of
                    // Rename and Remove.
                    if (nodePath != "mocks") {
                        add(action("Rename   F2") {
                            renameFolder(node, mockTree, trace = false)
                        })
                        add(action("Remove   Del") {
                            deleteMockNode(node, mockTree)
                        })
                    } else {
                        add(action("Clear Folder   Del") {
                            deleteMockNode(node, mockTree)
                        })
                    }
                    add(action("Add Mock") {
                        // The service creates the mock for this folder path, and its node is
                        // inserted and shown before the editor opens. The second dialog callback
                        // only clears the selection and does not take the node out again.
                        val mock = flowixService.newMock(nodePath)
                        node.add(DefaultMutableTreeNode(mock))
                        tree.model.castToMutable().reload(node)
                        MockDialog(
                            project,
                            mock,
                            MockType.MOCK,
                            {
                                flowixService.saveMocks(listOf(mock))
                                tree.clearSelection()
                            },
                            {
                                tree.clearSelection()
                            },
                            modelsContext = flowixService.modelsContext
                        ).show()
                    })
                }.toTypedArray()
                showPopup(e, dataContext, *actions)
            }
        }

        /**
         * Removes a mock or folder through the service and then updates the tree in place. The
         * root folder is never removed: after confirmation its children are cleared through
         * clearMocks and the node is kept. Declining the confirmation returns before the selection
         * is cleared.
         */
        private fun deleteMockNode(node: DefaultMutableTreeNode, mockTree: JTree) {
            when (val obj = node.userObject as TreeObject) {
                is Mock -> {
                    flowixService.deleteMock(obj)
                    removeNodeFromTree(node, mockTree)
                    expandTreeNodes(mocks, mockTree, mockExpansionMap)
                }

                is MockFolder -> {
                    if (node == mockTree.model.root) {
                        if (Messages.showYesNoDialog(
                                project,
                                "Clear all files and folders inside mocks?",
                                "Clear Mocks",
                                null
                            ) != Messages.YES
                        ) {
                            return
                        }
                        flowixService.clearMocks()
                        node.removeAllChildren()
                        mockTree.model.castToMutable().reload(node)
                    } else {
                        // Non-root mock folders are removed by their joined tree path, unlike
                        // trace folders, which use the MockFolder path.
                        flowixService.removeFolder(node.path.joinToString("/") { it.toString() })
                        removeNodeFromTree(node, mockTree)
                    }
                    expandTreeNodes(mocks, mockTree, mockExpansionMap)
                }
            }
            mockTree.clearSelection()
        }

        /**
         * Mocks get Copy to Mocks and Remove, non-root folders get Copy, Rename and Remove, and
         * the root gets only Clear Folder.
         */
        private fun showTracePopupMenu(
            tree: JTree,
            obj: TreeObject,
            node: DefaultMutableTreeNode,
            e: MouseEvent,
            traceTree: TraceTree,
        ) {
            val dataContext = DataManager.getInstance().getDataContext(traceTree)
            val actions = when (obj) {
                is Mock -> arrayOf(
                    action("Copy to Mocks") {
                        runCatching {
                            // A cancelled target prompt ends the action. Without a conflict the
                            // copy runs with replaceConflicting false; with one, the user must
                            // agree to replace, and declining stops before any copy. Any exception
                            // is shown with notifyError, and a successful copy rebuilds the mock
                            // tree while keeping its states.
                            val targetDirectoryName = chooseCopyTargetDirectory(node) ?: return@action
                            val conflict = flowixService.isTraceMockOverwriteConflict(obj, targetDirectoryName)
                            // A mock with an empty name is shown by its id in the prompt.
                            val displayName = obj.name.ifEmpty { obj.id.toString() }
                            val replaceConflicting = conflict && Messages.showYesNoDialog(
                                project,
                                "Mock $displayName already exists in the target file. Replace it?",
                                "Copy to Mocks",
                                null
                            ) == Messages.YES
                            if (conflict && !replaceConflicting) {
                                return@action
                            }
                            flowixService.copyTraceMockToMocks(obj, targetDirectoryName, replaceConflicting)
                            reloadMockTree()
                        }.onFailure { throwable ->
                            notifyError(throwable.message ?: "Failed to copy trace mock")
                        }
                    },
                    action("Remove") {
                        deleteTraceNode(node, traceTree)
                    },
                )

                is MockFolder -> if (node != traceTree.model.root) arrayOf(
                    action("Copy to Mocks") {
                        runCatching {
                            val targetDirectoryName = chooseCopyTargetDirectory(node) ?: return@action
                            // The folder conflict is checked by the trace folder's path against
                            // the chosen target directory; replacing affects only the conflicting
                            // files.
                            val conflict = flowixService.isTraceCopyConflict(obj.path, targetDirectoryName)
                            val replaceConflicting = conflict && Messages.showYesNoDialog(
                                project,
                                "Folder ${obj.name} already exists in mocks. Replace conflicting files?",
                                "Copy to Mocks",
                                null
                            ) == Messages.YES
                            if (conflict && !replaceConflicting) {
                                return@action
                            }
                            flowixService.copyTraceFolderToMocks(obj.path, targetDirectoryName, replaceConflicting)
                            reloadMockTree()
                        }.onFailure { throwable ->
                            notifyError(throwable.message ?: "Failed to copy trace folder")
                        }
                    },
                    action("Rename   F2") {
                        renameFolder(node, traceTree, trace = true)
                    },
                    action("Remove  Del") {
                        deleteTraceNode(node, traceTree)
                    },
                ) else arrayOf(
                    action("Clear Folder   Del") {
                        deleteTraceNode(node, traceTree)
                    },
                )
            }
            if (actions.isNotEmpty()) {
                showPopup(e, dataContext, *actions)
            }
        }

        /**
         * Same as deleteMockNode for traces, except that clearing the root asks for no
         * confirmation. Expansion restore and selection clearing run for every branch.
         */
        private fun deleteTraceNode(node: DefaultMutableTreeNode, traceTree: JTree) {
            when (val obj = node.userObject as TreeObject) {
                is Mock -> {
                    flowixService.deleteTrace(obj)
                    removeNodeFromTree(node, traceTree)
                }

                is MockFolder -> {
                    if (node == traceTree.model.root) {
                        flowixService.clearTraces()
                        node.removeAllChildren()
                        traceTree.model.castToMutable().reload(node)
                    } else {
                        flowixService.removeTraceFolder(obj.path)
                        removeNodeFromTree(node, traceTree)
                    }
                }
            }
            expandTreeNodes(traces, traceTree, traceExpansionMap)
            traceTree.clearSelection()
        }

        /**
         * The root is a MockFolder named "traces" with an empty path. A double click opens a mock
         * read as MockType.TRACE, and both callbacks only clear the selection. Unlike the
         * right-press popup, the double click is not gated on the service being ready.
         */
        private fun getTraceTree(): JTree {
            val tree = TraceTree(DefaultMutableTreeNode(MockFolder("traces", "", true)))
            addExpansionListener(tree, traceExpansionMap)
            tree.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    if (e != null && e.clickCount == 2) {
                        if (SwingUtilities.isLeftMouseButton(e)) {
                            val path = tree.getPathForLocation(e.x, e.y)
                            if (path != null) {
                                val node = path.lastPathComponent as? DefaultMutableTreeNode
                                if (node != null) {
                                    val obj = node.userObject
                                    if (obj != null) {
                                        if (obj is Mock) {
                                            val dialog =
                                                MockDialog(project, obj, MockType.TRACE, {
                                                    tree.clearSelection()
                                                }, {
                                                    tree.clearSelection()
                                                }, AtomicProperty(false))
                                            dialog.show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun mousePressed(e: MouseEvent?) {
                    if (flowixService.ready) {
                        if (SwingUtilities.isRightMouseButton(e!!)) {
                            val path = tree.getPathForLocation(e.x, e.y)
                            if (path != null) {
                                val node = path.lastPathComponent as? DefaultMutableTreeNode
                                if (node != null) {
                                    val obj = node.userObject
                                    if (obj != null) {
                                        showTracePopupMenu(
                                            tree,
                                            obj as TreeObject,
                                            node,
                                            e,
                                            traceTree = tree
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            })
            bindDeleteAction(tree, "flowix.delete.trace") {
                val node = selectedNode(tree) ?: return@bindDeleteAction
                deleteTraceNode(node, tree)
            }
            bindRenameAction(tree, "flowix.rename.trace") {
                val node = selectedNode(tree) ?: return@bindRenameAction
                renameFolder(node, tree, trace = true)
            }
            return tree
        }

        /**
         * Renames a non-root folder through the service and rebuilds the matching tree. It returns
         * early for non-folders, the root, a cancelled dialog or an unchanged trimmed name. Two
         * path pairs are tracked: storage paths from MockFolder.path, used for the service, state
         * re-keying and reselection, and joined tree paths, used for the expansion map.
         */
        private fun renameFolder(node: DefaultMutableTreeNode, tree: JTree, trace: Boolean) {
            val folder = node.userObject as? MockFolder ?: return
            if (node == tree.model.root) {
                return
            }
            val newName = Messages.showInputDialog(
                project,
                "New folder name:",
                "Rename Folder",
                null,
                folder.name,
                folderNameValidator(node, folder.name)
            )?.trim() ?: return
            if (newName == folder.name) {
                return
            }
            val oldPath = folder.path
            // Replaces the last segment of the storage path, e.g. "a/b" renamed to "c" gives
            // "a/c".
            val newPath = oldPath.substringBeforeLast('/', "") + "/" + newName
            val oldTreePath = node.path.joinToString("/") { it.toString() }
            // The node is not the root, so its joined path holds at least one "/". For example,
            // "mocks/api/v1" renamed to "v2" gives "mocks/api/v2".
            val newTreePath = oldTreePath.substringBeforeLast('/') + "/" + newName
            runCatching {
                if (trace) {
                    flowixService.renameFolder(oldPath, newName, MockType.TRACE)
                    // The expansion keys are remapped before the reload, so expandTreeNodes inside
                    // it already finds the new paths.
                    traceExpansionMap.remapExpansionPaths(oldTreePath, newTreePath)
                    reloadTraceTree()
                } else {
                    flowixService.renameFolder(oldPath, newName, MockType.MOCK)
                    mockExpansionMap.remapExpansionPaths(oldTreePath, newTreePath)
                    reloadMockTree(oldPath to newPath)
                }
                // Reselects the renamed folder by its new storage path once the tree has been
                // rebuilt; any failure above skips this and is shown with notifyError.
                selectFolder(tree, newPath)
            }.onFailure { throwable ->
                notifyError(throwable.message ?: "Failed to rename folder")
            }
        }

        /**
         * canClose reuses checkInput, so the dialog cannot be confirmed while getErrorText returns
         * a message.
         */
        private fun folderNameValidator(node: DefaultMutableTreeNode, currentName: String): InputValidatorEx =
            object : InputValidatorEx {
                override fun checkInput(inputString: String): Boolean = getErrorText(inputString) == null

                override fun canClose(inputString: String): Boolean = checkInput(inputString)

                override fun getErrorText(inputString: String): String? {
                    // The input is trimmed before checking, matching the trim renameFolder applies
                    // to the returned name.
                    val name = inputString.trim()
                    if (name.isEmpty()) {
                        return "Folder name cannot be empty"
                    }
                    if (name == "." || name == ".." || name.contains('/') || name.contains('\\')) {
                        return "Folder name must be a single path segment"
                    }
                    // A node without a parent skips the sibling check; renameFolder never reaches
                    // here for the root.
                    val parent = node.parent as? DefaultMutableTreeNode ?: return null
                    val conflict = parent.children().asSequence()
                        .any { sibling ->
                            sibling !== node &&
                                ((sibling as DefaultMutableTreeNode).userObject as? MockFolder)?.name == name
                        }
                    // A sibling folder with the same name is a conflict unless the name equals the
                    // current one, which renameFolder then treats as no change.
                    return if (conflict && name != currentName) "A folder named '$name' already exists" else null
                }
            }

        /**
         * Returns the trimmed directory name, or null when the user cancels. Dropping the root
         * means a node under traces/conn1/sub proposes "conn1"; a node with no folder below the
         * root proposes an empty name.
         */
        private fun chooseCopyTargetDirectory(node: DefaultMutableTreeNode): String? {
            // proposes the name of the first folder below the root as the target directory
            val sourceConnectionName = node.path.drop(1)
                .firstNotNullOfOrNull { (it as? DefaultMutableTreeNode)?.userObject as? MockFolder }
                ?.name
                .orEmpty()
            return Messages.showInputDialog(
                project,
                "Target directory:",
                "Copy to Mocks",
                null,
                sourceConnectionName,
                targetDirectoryNameValidator()
            )?.trim()
        }

        /**
         * Checks only that the name is a single non-empty path segment; conflicts are left to the
         * service checks in the copy actions.
         */
        private fun targetDirectoryNameValidator(): InputValidatorEx =
            object : InputValidatorEx {
                override fun checkInput(inputString: String): Boolean = getErrorText(inputString) == null

                override fun canClose(inputString: String): Boolean = checkInput(inputString)

                override fun getErrorText(inputString: String): String? {
                    val name = inputString.trim()
                    return when {
                        name.isEmpty() -> "Directory name cannot be empty"
                        name == "." || name == ".." || name.contains('/') || name.contains('\\') ->
                            "Directory name must be a single path segment"

                        else -> null
                    }
                }
            }

        /**
         * Preorder walk that records folder enabled flags by storage path and mock states by id; a
         * repeated path or id keeps the value met last.
         */
        private fun collectMockTreeState(
            node: DefaultMutableTreeNode,
            folderStates: MutableMap<String, Boolean>,
            mockStates: MutableMap<UUID, MockState>,
        ) {
            when (val obj = node.userObject) {
                is MockFolder -> folderStates[obj.path] = obj.enabled
                is Mock -> mockStates[obj.id] = obj.state
            }
            node.children().asSequence().forEach { child ->
                collectMockTreeState(child as DefaultMutableTreeNode, folderStates, mockStates)
            }
        }

        /**
         * Applies only the entries present in the maps, so nodes new to this rebuild keep the
         * values the service gave them.
         */
        private fun restoreMockTreeState(
            node: DefaultMutableTreeNode,
            folderStates: Map<String, Boolean>,
            mockStates: Map<UUID, MockState>,
        ) {
            when (val obj = node.userObject) {
                is MockFolder -> folderStates[obj.path]?.let { obj.enabled = it }
                is Mock -> mockStates[obj.id]?.let { obj.state = it }
            }
            node.children().asSequence().forEach { child ->
                restoreMockTreeState(child as DefaultMutableTreeNode, folderStates, mockStates)
            }
        }

        /**
         * Builds the re-keyed map first and then clears and refills the receiver, so lookups
         * cannot see a half-remapped map. For example, with old "mocks/a/b" and new "mocks/a/c",
         * "mocks/a/b/x" becomes "mocks/a/c/x" and "mocks/a/bb" stays unchanged. If two keys map to
         * the same new key, the later one wins.
         */
        private fun MutableMap<String, Boolean>.remapExpansionPaths(oldPath: String, newPath: String) {
            mapKeys { (path, _) -> path.withRenamedPrefix(oldPath, newPath) }
                .also { remapped ->
                    clear()
                    putAll(remapped)
                }
        }

        // replaces oldPath with newPath when the string is oldPath itself or lies below it
        private fun String.withRenamedPrefix(oldPath: String, newPath: String): String =
            when {
                this == oldPath -> newPath
                // For example, "a/b/x" with old "a/b" and new "a/c" strips "a/b" to leave "/x",
                // giving "a/c/x".
                startsWith("$oldPath/") -> newPath + removePrefix(oldPath)
                else -> this
            }

        /**
         * Matches folders by their MockFolder storage path, not by tree path; if no folder
         * matches, the selection is left unchanged.
         */
        private fun selectFolder(tree: JTree, path: String) {
            val root = tree.model.root as DefaultMutableTreeNode
            findFolderNode(path, root)?.let { selectedNode ->
                val selectionPath = TreePath(selectedNode.path)
                tree.selectionPath = selectionPath
                tree.scrollPathToVisible(selectionPath)
            }
        }

        /**
         * Same lazy depth-first preorder search as findMockNode, keyed by MockFolder path.
         */
        private fun findFolderNode(folderPath: String, node: DefaultMutableTreeNode): DefaultMutableTreeNode? {
            if ((node.userObject as? MockFolder)?.path == folderPath) {
                return node
            }
            return node.children().asSequence()
                .map { it as DefaultMutableTreeNode }
                .mapNotNull { findFolderNode(folderPath, it) }
                .firstOrNull()
        }

        private fun removeNodeFromTree(node: DefaultMutableTreeNode, tree: JTree) {
            // The parent is read before removal because removeFromParent clears it. Reloading the
            // parent refreshes the remaining siblings; a node with no parent reloads itself.
            val parent = node.parent as? DefaultMutableTreeNode
            node.removeFromParent()
            tree.model.castToMutable().reload(parent ?: node)
        }

        /**
         * Null when nothing is selected or the selected component is not a DefaultMutableTreeNode.
         */
        private fun selectedNode(tree: JTree): DefaultMutableTreeNode? =
            tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode

        /**
         * Maps the Delete key in the tree's focused input map to actionKey and registers the
         * action under the same key; the action runs only while the service is ready.
         */
        private fun bindDeleteAction(
            tree: JTree,
            actionKey: String,
            action: () -> Unit,
        ) {
            tree.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), actionKey)
            tree.actionMap.put(actionKey, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    if (flowixService.ready) {
                        action()
                    }
                }
            })
        }

        /**
         * Same binding for F2, used for folder renames.
         */
        private fun bindRenameAction(
            tree: JTree,
            actionKey: String,
            action: () -> Unit,
        ) {
            tree.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), actionKey)
            tree.actionMap.put(actionKey, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    if (flowixService.ready) {
                        action()
                    }
                }
            })
        }

        /**
         * Lays out the toolbar at the top and the tabs below it. Each call adds another Mocks and
         * Traces tab pair, and navigateToMock relies on Mocks being tab 0.
         */
        fun getRootContent(): JPanel {
            contentPanel.layout = BorderLayout(0, 0)
            contentPanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

            val actManager = ActionManager.getInstance()
            // The toolbar group is looked up by its action id and cast; setting the target
            // component lets toolbar actions take their data context from this panel.
            val actionGroup = actManager.getAction("com.altenex.flowix.jbplugin.toolWindow") as ActionGroup
            val toolbar = actManager.createActionToolbar("toolbar", actionGroup, true)
            toolbar.setTargetComponent(contentPanel)

            contentPanel.add(toolbar.component, BorderLayout.PAGE_START)

            val mocksTab = JPanel()
            mocksTab.layout = BoxLayout(mocksTab, BoxLayout.Y_AXIS)
            mocksTab.add(JScrollPane(mockTree), BorderLayout.CENTER)
            tabbedPane.addTab("Mocks", mocksTab)

            val tracesTab = JPanel()
            tracesTab.layout = BoxLayout(tracesTab, BoxLayout.Y_AXIS)
            tracesTab.add(JScrollPane(traceTree), BorderLayout.CENTER)
            tabbedPane.addTab("Traces", tracesTab)

            contentPanel.add(tabbedPane)
            return contentPanel
        }


    }

}
