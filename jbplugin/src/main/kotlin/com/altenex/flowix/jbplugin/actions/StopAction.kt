package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

/**
 * Asks the server to quit; its quit message then clears the trees and turns Run on again.
 */
class StopAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        e.project!!.service<ManagerService>().stopServer()
    }

    override fun update(e: AnActionEvent) {
        // Enabled only while the server runs, as StatAction.
        e.presentation.isEnabled = getToolbarState(e)?.let { !it.canRun } ?: false
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
