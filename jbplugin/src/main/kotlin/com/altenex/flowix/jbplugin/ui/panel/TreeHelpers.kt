package com.altenex.flowix.jbplugin.ui.panel

import com.altenex.flowix.jbplugin.data.TreeObject
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

fun TreeModel.castToMutable(): DefaultTreeModel = this as DefaultTreeModel

fun Any?.castToMutableTreeNode(): DefaultMutableTreeNode = this as DefaultMutableTreeNode

/**
 * The elements hold the nodes' own user objects, so what the services change on them shows in the tree.
 */
fun DefaultMutableTreeNode.toTreeElement(): TreeElement =
    TreeElement(userObject as TreeObject, children().asSequence().map { it.castToMutableTreeNode().toTreeElement() }.toMutableList())

fun TreeElement.toTreeNode(): DefaultMutableTreeNode =
    DefaultMutableTreeNode(obj).also { node -> children.forEach { node.add(it.toTreeNode()) } }

// the expansion key of a node: its labels from the root, e.g. "mocks/api/v1"
private fun treePathKey(path: TreePath) = path.path.joinToString("/") { it.toString() }

/**
 * Expands again the nodes recorded as expanded, walking down only through expanded nodes.
 */
fun expandTreeNodes(node: DefaultMutableTreeNode, tree: JTree, expansionMap: Map<String, Boolean>) {
    val path = TreePath(node.path)
    if (expansionMap[treePathKey(path)] == true) tree.expandPath(path)
    if (tree.isExpanded(path)) node.children().asSequence().forEach { expandTreeNodes(it.castToMutableTreeNode(), tree, expansionMap) }
}

fun addExpansionListener(tree: JTree, expansionMap: MutableMap<String, Boolean>) {
    tree.addTreeExpansionListener(object : TreeExpansionListener {
        override fun treeExpanded(event: TreeExpansionEvent) {
            expansionMap[treePathKey(event.path)] = true
        }

        override fun treeCollapsed(event: TreeExpansionEvent) {
            expansionMap[treePathKey(event.path)] = false
        }
    })
}

/**
 * True when the click lies on the icon of the node's row, the icon being drawn first in the row.
 */
fun clickOnIcon(tree: JTree, e: MouseEvent, node: DefaultMutableTreeNode, path: TreePath): Boolean {
    val bounds = tree.getPathBounds(path) ?: return false
    val row = tree.getRowForPath(path)
    val label = tree.cellRenderer.getTreeCellRendererComponent(
        tree, node, tree.isRowSelected(row), tree.isExpanded(path), node.isLeaf, row, false
    ) as? JLabel ?: return false
    val iconWidth = label.icon?.iconWidth ?: return false
    return e.x >= bounds.x && e.x < bounds.x + label.insets.left + iconWidth
}

fun action(text: String, block: () -> Unit): AnAction = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = block()
}

/**
 * Shows the actions as a context menu at the mouse; a chosen one runs with the given data context.
 */
fun showPopup(e: MouseEvent, dataContext: DataContext, vararg actions: AnAction) {
    val menu = JPopupMenu()
    for (action in actions) {
        menu.add(JMenuItem(action.templateText)).addActionListener {
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext))
        }
    }
    menu.show(e.component, e.x, e.y)
}
