/*
 * Typed keys for storing values on a project as user data, each under its own string name.
 */
package com.altenex.flowix.jbplugin.configuration

import com.altenex.flowix.jbplugin.actions.ToolbarState
import com.intellij.openapi.util.Key
import java.io.File

/**
 * Project user data set by ConfigService.
 */
object Keys {
    val FLOWIX_PATH: Key<String> = Key.create("flowix.path")
    val MOCK_PATH: Key<File> = Key.create("flowix.mock.path")
    val SYSTEM_PATH: Key<File> = Key.create("flowix.system.path")
    /**
     * The toolbar actions' helpers write and read this key.
     */
    val TOOLBAR_STATE: Key<ToolbarState> = Key.create("flowix.toolbar.state")
}
