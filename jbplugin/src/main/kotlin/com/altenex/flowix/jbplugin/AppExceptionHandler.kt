/*
 * Sends IDE error reports to Sentry, but only for events whose throwable, or any cause or
 * suppressed throwable reachable from it, has a stack frame in the plugin's own package. For each
 * qualifying event a Hint collects optional attachments: the project's config file and the user's
 * typed message. The exception is then captured with a scope holding the workspace id, plugin
 * version, and IDE and OS details. isFlowixException walks the cause and suppressed graph
 * breadth-first with an identity set, so cyclic cause chains still terminate.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.SettingsService
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.Consumer
import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.protocol.App
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.User
import java.awt.Component
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Collections
import java.util.IdentityHashMap

class AppExceptionHandler : ErrorReportSubmitter() {
    override fun getReportActionText(): String = "Report to Author"

    override fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>
    ) : Boolean {
        // Events from other plugins or the platform are dropped here, so a batch that mixes in
        // foreign errors sends only the plugin's own.
        val reportableEvents = events.filter { it.throwable.isFlowixException() }
        // When nothing qualifies, the method returns false without calling the consumer and sends
        // nothing.
        if (reportableEvents.isEmpty()) return false
        // Without a project in the parent component's data context (e.g. the welcome screen), no
        // config file is attached.
        val project = DataManager.getInstance().getDataContext(parentComponent).getData(CommonDataKeys.PROJECT)
        reportableEvents.forEach { event ->
            val hint = Hint()
            project?.service<ConfigService>()?.run {
                val path = Paths.get(configPath)
                val configFile = path.resolve(flowixFileName)
                configFile.takeIf { Files.isReadable(it) }?.let {
                    // A missing or unreadable config file is left out; the event is still sent.
                    hint.addAttachment(Attachment(Files.readAllBytes(it), flowixFileName))
                }
            }
            additionalInfo?.apply {
                hint.addAttachment(Attachment(toByteArray(), "userMessage.txt"))
            }

            service<SettingsService>().apply {
                @Suppress("DialogTitleCapitalization")
                Sentry.captureException(event.throwable, hint) { scope ->
                    scope.user = User().apply {
                        id = "${userSettings.workspaceId}"
                    }
                    scope.options.release = pluginDescriptor.version
                    scope.contexts.apply {
                        setApp(App().apply {
                            appName = ApplicationInfo.getInstance().versionName
                            appVersion = ApplicationInfo.getInstance().fullVersion
                        })
                        setOperatingSystem(OperatingSystem().apply {
                            name = SystemInfo.OS_NAME
                            version = SystemInfo.OS_VERSION
                        })
                    }
                }
            }
        }
        // One NEW_ISSUE status is reported for the whole batch, however many events were captured.
        consumer.consume(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE))
        return true
    }
}

private const val FLOWIX_PACKAGE_PREFIX = "com.altenex.flowix.jbplugin."

fun Throwable.isFlowixException(): Boolean {
    // Identity, not equals, decides whether a throwable was already visited, so a cause chain that
    // loops back to an earlier throwable is processed once.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    val queue = ArrayDeque<Throwable>().apply { add(this@isFlowixException) }

    while (queue.isNotEmpty()) {
        val current = queue.removeFirst()
        if (!seen.add(current)) continue

        // The prefix ends in "jbplugin.", so a frame in com.altenex.flowix.jbplugin.Client
        // matches, but one in com.altenex.flowix.other.X does not.
        if (current.stackTrace.any { it.className.startsWith(FLOWIX_PACKAGE_PREFIX) }) {
            return true
        }

        current.cause?.let(queue::addLast)
        current.suppressed.forEach(queue::addLast)
    }

    return false
}
