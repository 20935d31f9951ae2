/*
 * Shows a non-modal dialog asking whether anonymous usage statistics may be sent, and reports the
 * answer only through callback, as UserSettings.YES or UserSettings.NO.
 */
package com.altenex.flowix.jbplugin.ui

import com.altenex.flowix.jbplugin.services.UserSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent

/**
 * The buttons close the dialog with close() and do not go through doCancelAction. Each way of
 * closing therefore reports its answer once.
 */
internal class WelcomeDialog(
    project: Project,
    private val callback: (Int) -> Unit
) : DialogWrapper(project) {

    init {
        // DialogWrapper's init() is what calls createCenterPanel and createActions to build the
        // dialog's content.
        init()
        title = "Flowix DB Tool"
        // The dialog is non-modal, so the IDE stays usable while the question is open, and the
        // caller learns the choice only when callback fires.
        isModal = false
    }

    override fun createCenterPanel(): JComponent {
        return panel {
            // HTML for text(); the list says what usage statistics are sent if allowed.
            val body = buildString {
                appendLine("<p>")
                appendLine("To help us improve the plugin, you can allow sending anonymous usage statistics.")
                appendLine("</p><br>")
                appendLine("<p>The collected data includes:</p>")
                appendLine("<ul>")
                appendLine("<li>OS version, system locale, and time zone offset</li>")
                appendLine("<li>IDE version and plugin version</li>")
                appendLine("<li>Technical metrics related to mock usage (e.g., counts, data transfer volume, and features used).</li>")
                appendLine("<br>")
                appendLine("<p>We do not collect any personal data or project content.")
                appendLine("All information is aggregated and fully anonymized; request and response contents are never sent.")
                append("</p>")
            }

            row {
                text(body)
            }
        }
    }


    /**
     * Replaces the default buttons: Allow passes 1 and Deny passes 0 to callback, then both close
     * with exit code 0.
     */
    override fun createActions(): Array<Action?> {
        return arrayOf(
            object : DialogWrapperAction("Allow") {
                override fun doAction(e: ActionEvent?) {
                    callback(UserSettings.YES)
                    // Allow and Deny both close with OK_EXIT_CODE, so the exit code does not tell
                    // the two answers apart; only the callback value does.
                    close(DialogWrapper.OK_EXIT_CODE)
                }
            },
            object : DialogWrapperAction("Deny") {
                override fun doAction(e: ActionEvent?) {
                    callback(UserSettings.NO)
                    close(DialogWrapper.OK_EXIT_CODE)
                }
            }
        )
    }

    /**
     * Escape and the window's close button answer as Deny does.
     */
    override fun doCancelAction() {
        callback(UserSettings.NO)
        // The callback runs before super closes the dialog, so a dismissal is recorded as NO.
        super.doCancelAction()
    }
}
