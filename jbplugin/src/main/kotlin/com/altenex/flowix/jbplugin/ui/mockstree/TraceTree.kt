package com.altenex.flowix.jbplugin.ui.mockstree

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.ui.Icons
import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * The Traces tree: folders and recorded traces.
 */
class TraceTree(root: DefaultMutableTreeNode) : JTree(root) {
    init {
        // the setter, not JTree's protected field of that name: the tree UI paints with the renderer it is told of
        setCellRenderer(object : DefaultTreeCellRenderer() {
            override fun getTreeCellRendererComponent(
                tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
            ): Component {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
                icon = if ((value as? DefaultMutableTreeNode)?.userObject is Mock) Icons.MOCK_DISABLED else Icons.FOLDER
                return this
            }
        })
    }
}
