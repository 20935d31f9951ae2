/*
 * Starts the backend for the current project, runs one step at a time and stops with an error
 * notification at the first failure. It first saves open documents, then starts the server, then
 * opens the management connection. Next it publishes reload events for trace and mock files and
 * stores toolbar state with tracing off and running disallowed. Finally it refreshes the toolbar
 * so update re-reads that state.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.services.ManagerService
import com.altenex.flowix.jbplugin.submitEvent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager

class RunAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // Save all changed files
        // Should be executed in EDT
        FileDocumentManager.getInstance().saveAllDocuments()

        val project = e.project
        val flowixService = project?.service<FlowixService>()
        val managerService = project?.service<ManagerService>()

        // A false result ends the action before any connection is attempted.
        val isStarted = flowixService!!.start()
        if (!isStarted) {
            notifyError("Unable to start server")
            return
        }

        // A missing manager service counts as a failed connection.
        val isCreated = managerService?.connect() ?: false
        if (!isCreated) {
            notifyError("Unable to create a management connection")
            return
        }

        // Both events are published synchronously, so listeners reload their files before the
        // toolbar state changes.
        project.submitEvent(Topics.TRACE_FILES_RELOAD_EVENT)
        project.submitEvent(Topics.MOCK_FILES_RELOAD_EVENT)

        // This stored state is what update reads, so this action becomes disabled after a
        // successful start.
        saveToolbarState(e, tracingOn = false, canRun = false)
        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        val presentation: Presentation = e.presentation
        val toolbarState = getToolbarState(e)

        // With no stored toolbar state, the action stays disabled.
        presentation.isEnabled = toolbarState?.canRun ?: false
    }

    /**
     * Background-thread updates mean update must not touch Swing components directly.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
