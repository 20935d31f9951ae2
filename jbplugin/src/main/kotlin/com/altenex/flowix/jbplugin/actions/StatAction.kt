/*
 * Opens the statistics dialog with the queries held by the project's StatService. The action is
 * enabled only while the stored toolbar state says the server runs.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.services.StatService
import com.altenex.flowix.jbplugin.ui.StatDialog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

class StatAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // The !! throws when the event has no project, but update disables the action in that
        // case.
        val project = e.project!!
        val statService = project.service<StatService>()
        StatDialog(project, statService.queries).show()
    }

    override fun update(e: AnActionEvent) {
        val state = getToolbarState(e)
        // Enabled exactly when RunAction is disabled. With no stored state, both are disabled.
        e.presentation.isEnabled = state?.let { !it.canRun } ?: false
    }

    /**
     * BGT runs update off the UI thread; update only reads project user data.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
