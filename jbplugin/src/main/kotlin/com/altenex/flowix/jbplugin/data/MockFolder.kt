package com.altenex.flowix.jbplugin.data

/**
 * A folder under the mocks or traces folder; path is relative to that folder ("" for the folder itself,
 * "/sub" below it).
 */
class MockFolder(val name: String, val path: String, var enabled: Boolean) : TreeObject {
    override fun toString(): String = name
}
