/*
 * Shared top-level helpers for the plugin. Notifications go to the current project from
 * ProjectContext and fall back to standard output when no project is set. Run and message topics
 * are published on the project message bus. The file also holds an IDE version check, logger
 * selection based on whether an IDE application exists, JSON parsing, a refresh of the tool
 * window's toolbars and the default YAML config text.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.listeners.MessageEvent
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import com.intellij.util.text.VersionComparatorUtil
import com.intellij.util.ui.UIUtil
import java.io.File
import java.util.UUID
import javax.swing.SwingUtilities

/**
 * Strips common indentation before writing as UTF-8. A failed write returns false instead of
 * throwing, so callers must check the result.
 */
fun String.writeTo(file: File): Boolean =
    runCatching {
        file.writeText(trimIndent(), Charsets.UTF_8)
    }.isSuccess

/**
 * Appends an ellipsis only when text was cut. For example, "abcdef".crop(3) gives "abc...", while
 * "abc".crop(3) stays "abc"; a negative n makes take throw.
 */
fun String.crop(n: Int) = take(n) + if (this.length > n) "..." else ""

/**
 * Shows an error balloon in the current project; with no project set, the message is printed to
 * standard output instead.
 */
fun notifyError(content: String) {
    val project = ProjectContext.project
    if (project != null) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("FlowixNotifications")
            .createNotification("Error", content, NotificationType.ERROR)
            .notify(project)
    } else {
        println("Error: $content")
    }
}

/**
 * Same project-or-console fallback as notifyError, but with information severity.
 */
fun notifyInfo(content: String) {
    val project = ProjectContext.project
    if (project != null) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("FlowixNotifications")
            .createNotification("Info", content, NotificationType.INFORMATION)
            .notify(project)
    } else {
        println("Info: $content")
    }
}

/**
 * The publisher is synchronous, so listeners run before this returns; a null project makes the
 * call a no-op.
 */
fun Project?.submitEvent(event: Topic<out RunEvent>) {
    this?.messageBus?.syncPublisher(event)?.run()
}

fun <T> Project?.submitEvent(event: Topic<out MessageEvent<T>>, message: T) {
    this?.messageBus?.syncPublisher(event)?.send(message)
}

/**
 * True when the running IDE's full version is equal to or newer than the given one, because the
 * comparison result is at least zero.
 */
fun apiVersionSatisfy(version: String): Boolean {
    val current = ApplicationInfo.getInstance().fullVersion
    return VersionComparatorUtil.compare(current, version) >= 0
}

/**
 * The reified type names the logger after the receiver's class; without an IDE application it
 * falls back to the console logger.
 */
inline fun <reified T : Any> T.getLogger(): LoggerFacade =
    if (ApplicationManager.getApplication() != null) {
        IJLogger(T::class.java)
    } else {
        SoutLogger(T::class.java)
    }

/**
 * Each call builds a new ObjectMapper; malformed input surfaces as a Jackson exception.
 */
infix fun <T> String.deserializeJson(type: TypeReference<T>): T =
    ObjectMapper().readValue(this, type)

fun refreshToolbar(project: Project?) {
    if (project == null) return
    val windowManager = ToolWindowManager.getInstance(project)
    // Returns quietly when no tool window with this id is registered.
    val toolWindow = windowManager.getToolWindow("Flowix SQL") ?: return

    // Toolbar updates are deferred to the Swing event thread, which owns the components being
    // traversed.
    SwingUtilities.invokeLater {
        UIUtil.uiTraverser(toolWindow.getComponent())
            .filter(ActionToolbar::class.java)
            .forEach { toolbar ->
                if (apiVersionSatisfy("2024.1")) {
                    toolbar.updateActionsAsync()
                } else {
                    toolbar.updateActionsImmediately()
                }
            }
    }
}

fun errPgType(): Nothing = error("Unsupported pg type")

/**
 * writeTo trims this template's shared leading indentation before writing it, so the YAML nesting
 * survives only as relative indentation.
 */
const val FLOWIX_DEFAULT_CONFIG = """
        schemaVersion: 2
        
        database:
          host: "localhost"         # PostgreSQL host
          port: 5432                # PostgreSQL port

        flowix:
          localPort: 10001          # Port for the Flowix backend
          managePort: 7777          # Port for communication between IDE plugin and backend
          autonomousMode: false     # Run Flowix without a real database; all data must be provided via mocks (experimental)
          logLevel: INFO            # Log level for the backend process (FINEST, INFO, SEVERE, OFF)
          #maxHeapSize: 150         # Maximum heap size in MB (maps to JVM -Xmx)
          tracing:
            includeFilters: []      # SQL query filters. Only queries containing these values will be intercepted. This field has a higher priority than excludeFilters.
            excludeFilters: []      # SQL query filters. Queries containing these values will not be intercepted.

    """

/**
 * The name depends only on the mock id, so the same id always maps to the same file.
 */
fun buildGenMetadataFileName(mockId: UUID) = "gen_$mockId.json"
