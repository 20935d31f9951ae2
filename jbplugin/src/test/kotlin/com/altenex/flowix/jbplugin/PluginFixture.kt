package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.SettingsService
import com.altenex.flowix.jbplugin.services.UserSettings
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.components.service
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.standin.HostRunner
import java.nio.file.Path

/**
 * What the host runner sets up, without a window: the application (states in memory) with everything
 * META-INF/plugin.xml registers (actions and the toolbar group, notification group FlowixNotifications, error
 * handler, application services), then per test a project on a folder, set as [ProjectContext.project].
 * The consent is already answered No for this version (as after the welcome dialog), so no dialog opens; a test
 * of the consent sets `service<SettingsService>().userSettings` back itself.
 *
 *     PluginFixture.withProject(tempDir) { project -> ... project.service<ConfigService>() ... }
 */
object PluginFixture {
    private val application by lazy { HostRunner.startApplication(null) }

    /** The notifications shown for the current project, oldest first. */
    val notifications = mutableListOf<Notification>()

    fun openProject(folder: Path): ProjectImpl {
        application
        val project = HostRunner.openProject(folder)
        ProjectContext.project = project
        notifications.clear()
        service<SettingsService>().userSettings.apply {
            version = project.service<ConfigService>().version
            anonymousStatistic = UserSettings.NO
        }
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { notifications.add(it) })
        return project
    }

    /** Runs [block] on a project opened on [folder], then disposes the project's services as closing it does. */
    fun <T> withProject(folder: Path, block: (ProjectImpl) -> T): T {
        val project = openProject(folder)
        try {
            return block(project)
        } finally {
            Disposer.dispose(project)
            ProjectContext.project = null
        }
    }
}
