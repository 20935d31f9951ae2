/*
 * Shows a help dialog that explains the three transaction-state codes, I, T and E, and when to
 * pick each. The constructor sets the title and modality before calling the DialogWrapper init,
 * which builds the content through createCenterPanel.
 */
package com.altenex.flowix.jbplugin.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

internal class TransactionStateHelpDialog(
    project: Project,
) : DialogWrapper(project) {

    init {
        title = "Transaction State"
        // Non-modal, so the user can keep working in other windows while this help stays open.
        isModal = false
        // Must run after the title and modality are set, because this call creates the dialog and
        // builds its center panel.
        init()
    }

    override fun createCenterPanel(): JComponent = panel {
        row {
            // Renders the indent-trimmed string as HTML, so the tags format the bold state
            // headings, paragraphs and divider.
            text(
                """
                <p><b>I — Idle</b></p>
                <p>No transaction is currently active. The connection is ready to accept a new command.</p>
                <p>Use this when the previous transaction was committed or rolled back, or when the command was executed outside an explicit transaction.</p>
                <p><b>T — In transaction</b></p>
                <p>A transaction is currently active and has not failed. The client can continue executing commands, commit the transaction, or roll it back.</p>
                <p>Use this after a successful command executed inside an active transaction.</p>
                <p><b>E — Failed transaction</b></p>
                <p>A transaction is currently active, but it has been aborted by an error. PostgreSQL will reject most subsequent commands until the client rolls back the transaction.</p>
                <p>Use this after an error occurs inside an active transaction.</p>
                <hr>
                <p><b>Note</b></p>
                <p>If you are unsure which state applies, leave the default value. Change it only if the client application behaves unexpectedly with regard to transactions.</p>
                """.trimIndent()
            )
        }
    }

}
