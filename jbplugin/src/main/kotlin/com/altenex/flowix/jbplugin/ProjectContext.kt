package com.altenex.flowix.jbplugin

import com.intellij.openapi.project.Project

/**
 * The project whose tool window was opened last; the management client sends the server's messages to it.
 */
object ProjectContext {
    var project: Project? = null
}
