package com.altenex.flowix.jbplugin.ui.mockstree

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.listeners.StringMessageEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.ui.Icons
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.util.messages.MessageBusConnection
import java.awt.Component
import java.util.UUID
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * The Mocks tree: the icon shows the mock state sent by the server, the tool tip names it and, for a broken
 * mock, the server's errors.
 */
class MockTree(connection: MessageBusConnection, root: DefaultMutableTreeNode) : JTree(root) {

    // the server's error text per mock id, from its 'E' messages: ["<mock id>", "<errors>"]
    private val errors = mutableMapOf<UUID, String>()

    init {
        connection.subscribe(Topics.CORRUPTION_NOTICE_EVENT, StringMessageEvent {
            val (id, text) = jacksonObjectMapper().readValue<List<String>>(it)
            errors[UUID.fromString(id)] = text
            repaint()
        })
        // the states are set on the same user objects, so a repaint shows them
        connection.subscribe(Topics.UPDATE_LOADED_LIST_EVENT, StringMessageEvent { repaint() })
        // the setter, not JTree's protected field of that name: the tree UI paints with the renderer it is told of
        setCellRenderer(object : DefaultTreeCellRenderer() {
            override fun getTreeCellRendererComponent(
                tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
            ): Component {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
                when (val obj = (value as? DefaultMutableTreeNode)?.userObject) {
                    is MockFolder -> {
                        icon = if (obj.enabled) Icons.FOLDER else Icons.FOLDER_SHADOWED
                        toolTipText = if (obj.enabled) "Enabled" else "Disabled"
                    }

                    is Mock -> {
                        icon = when (obj.state) {
                            MockState.ON_FLY -> Icons.MOCK_ON_FLY
                            MockState.DISABLED -> Icons.MOCK_DISABLED
                            MockState.CORRUPTED -> Icons.MOCK_CORRUPTED
                        }
                        toolTipText = when (obj.state) {
                            MockState.ON_FLY -> "Enabled"
                            MockState.DISABLED -> "Disabled"
                            MockState.CORRUPTED -> "Broken: " + (errors[obj.id] ?: "not loaded by the server")
                        }
                    }
                }
                return this
            }
        })
    }
}
