package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.configuration.Keys
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * canRun: the server is not running, so Run is on; tracingOn: tracing is on.
 */
data class ToolbarState(val canRun: Boolean, val tracingOn: Boolean)

/**
 * The state kept in the event's project, or null without a project or a stored state.
 */
fun getToolbarState(e: AnActionEvent): ToolbarState? = e.project?.getUserData(Keys.TOOLBAR_STATE)

fun saveToolbarState(e: AnActionEvent, tracingOn: Boolean, canRun: Boolean) {
    e.project?.putUserData(Keys.TOOLBAR_STATE, ToolbarState(canRun, tracingOn))
}
