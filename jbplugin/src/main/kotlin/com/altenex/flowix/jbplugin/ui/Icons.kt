/*
 * Keeps the plugin's icons in one shared object, so every caller reuses the same Icon instances.
 * Each bundled SVG is loaded by resource path relative to this class.
 */
package com.altenex.flowix.jbplugin.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object Icons {
    val OPEN = IconLoader.getIcon("/expui/general/open.svg", Icons::class.java)
    val EDIT = IconLoader.getIcon("/icons/preview.svg", Icons::class.java)
    val MOCK_ON_FLY = IconLoader.getIcon("/icons/m.svg", Icons::class.java)
    val MOCK_CORRUPTED = IconLoader.getIcon("/icons/m_err.svg", Icons::class.java)
    val MOCK_DISABLED = IconLoader.getIcon("/icons/trace.svg", Icons::class.java)
    /**
     * Unlike the other entries, this icon is taken from the platform's built-in set rather than
     * loaded from a bundled file.
     */
    val FOLDER: Icon = AllIcons.Nodes.Folder
    val FOLDER_SHADOWED: Icon = IconLoader.getIcon("/icons/folder_shadowed.svg", Icons::class.java)
    val GENERATE = IconLoader.getIcon("/icons/addFile.svg", Icons::class.java)
    val EXPORT = IconLoader.getIcon("/icons/export.svg", Icons::class.java)
}
