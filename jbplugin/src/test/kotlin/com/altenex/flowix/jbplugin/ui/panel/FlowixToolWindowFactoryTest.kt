/*
 * Checks that creating the tool window content builds its toolbar and the Mocks and Traces tabs.
 * It also sets up the project's .flowix folder with its mocks, traces and system folders. That
 * set-up includes a flowix.yaml starting with schema version 2, a byte-for-byte copy of the
 * bundled server jar, and a "Created .flowix" notification.
 */
package com.altenex.flowix.jbplugin.ui.panel

import com.altenex.flowix.jbplugin.PluginFixture
import com.altenex.flowix.jbplugin.services.ConfigService
import com.intellij.openapi.components.service
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.util.ui.UIUtil
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JTabbedPane
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FlowixToolWindowFactoryTest {
    @Test
    fun `the tool window shows toolbar and tabs and sets up the project's flowix folder`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            val toolWindow = ToolWindowImpl("Flowix SQL")
            FlowixToolWindowFactory().createToolWindowContent(project, toolWindow)

            val component = toolWindow.component
            val toolbar = UIUtil.uiTraverser(component).filter(ActionToolbar::class.java).single()
            // The toolbar component is expected to hold four children.
            assertEquals(4, toolbar.component.componentCount)
            val tabs = UIUtil.uiTraverser(component).filter(JTabbedPane::class.java).single()
            assertEquals(listOf("Mocks", "Traces"), (0 until tabs.tabCount).map(tabs::getTitleAt))

            val flowix = dir.resolve(".flowix")
            assertTrue(listOf("mocks", "traces", "system").all { Files.isDirectory(flowix.resolve(it)) })
            assertTrue(Files.readString(flowix.resolve("flowix.yaml")).startsWith("schemaVersion: 2\n"))
            val jarName = project.service<ConfigService>().serverArtifactName
            // The server jar is read from the plugin's resources under the name ConfigService
            // reports and compared with the copy in .flowix.
            val bundled = ConfigService::class.java.classLoader.getResourceAsStream(jarName)!!.use { it.readBytes() }
            assertTrue(bundled.contentEquals(Files.readAllBytes(flowix.resolve(jarName))))
            assertEquals("Created .flowix", PluginFixture.notifications.first().content)
        }
    }
}
