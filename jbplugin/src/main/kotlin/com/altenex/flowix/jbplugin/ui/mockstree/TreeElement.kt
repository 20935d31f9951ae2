package com.altenex.flowix.jbplugin.ui.mockstree

import com.altenex.flowix.jbplugin.data.TreeObject

/**
 * A Swing-free copy of a tree node that the services fill and walk: a folder or a mock with its children.
 */
class TreeElement(var obj: TreeObject, val children: MutableList<TreeElement> = mutableListOf())
