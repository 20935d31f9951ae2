package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.components.service

/**
 * Turns the server's tracing on and off; the toolbar state's tracingOn tells whether it is on.
 */
class TraceAction : ToggleAction() {
    override fun isSelected(e: AnActionEvent): Boolean = getToolbarState(e)?.tracingOn ?: false

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        val managerService = e.project!!.service<ManagerService>()
        if (state) managerService.enableLog() else managerService.disableLog()
        saveToolbarState(e, tracingOn = state, canRun = false)
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // Enabled only while the server runs, as StatAction.
        e.presentation.isEnabled = getToolbarState(e)?.let { !it.canRun } ?: false
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
