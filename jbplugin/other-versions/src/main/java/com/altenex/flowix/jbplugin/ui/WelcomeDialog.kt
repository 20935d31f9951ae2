/*
 * Shows a non-modal onboarding dialog asking whether anonymous usage statistics may be sent, and
 * reports the choice through callback instead of a return value. Allow passes OK_EXIT_CODE, while
 * Cancel, Escape and the close button pass CANCEL_EXIT_CODE. In each case callback runs before the
 * dialog closes.
 */
package com.altenex.flowix.jbplugin.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import org.intellij.lang.annotations.Language
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent

/**
 * Welcome Onboarding Dialog
 */
class WelcomeDialog(project: Project, private val callback: (Int) -> Unit) : DialogWrapper(project) {

    init {
        // DialogWrapper.init() builds the dialog from createCenterPanel and createActions.
        init()
        title = "Flowix DB Tool"
        // Because the dialog is non-modal, showing it does not wait for an answer, so the caller
        // learns the choice only through callback.
        isModal = false
    }


    override fun createCenterPanel(): JComponent {
        return panel {
            row {
                @Language("HTML") val text = """
                <p>
                To help us improve the plugin, you can allow sending anonymous usage statistics.
                </p><br>
                <p>The collected data includes:</p>
                <ul>
                <li>OS version, system locale, and time zone offset</li>
                <li>IDE version and plugin version</li>
                <li>Technical metrics related to mock usage (e.g., counts, data transfer volume, and features used).</li>
                <br>
                <p>We do not collect any personal data or project content.
                All information is aggregated and fully anonymized; request and response contents are never sent.
                </p>
            """.trimIndent()

                text(text)
            }


        }
    }

    /**
     * Replaces the default OK and Cancel buttons, and both actions call close with their own exit
     * code.
     */
    override fun createActions(): Array<out Action> {
        return arrayOf(
            object : DialogWrapperAction("Allow") {
                override fun doAction(e: ActionEvent?) {
                    callback(OK_EXIT_CODE)
                    close(OK_EXIT_CODE)
                }
            },
            object : DialogWrapperAction("Cancel") {
                // Calls close directly rather than doCancelAction, so callback fires once here and
                // not a second time there.
                override fun doAction(e: ActionEvent?) {
                    callback(CANCEL_EXIT_CODE)
                    close(CANCEL_EXIT_CODE)
                }
            }
        )
    }

    /**
     * Escape and the window's close button answer as Cancel does.
     */
    override fun doCancelAction() {
        // Runs before super closes the dialog, so the caller hears the answer while the dialog is
        // still open.
        callback(CANCEL_EXIT_CODE)
        super.doCancelAction()
    }

}
