/*
 * Checks the statistics consent flow and the one-time workspace message. A stored plugin version
 * older than the current one makes FlowixService.initialize show the welcome dialog. Allow records
 * YES and the current version and adds --enable-statistics to the server arguments. A local socket
 * then plays the management port and reads what the plugin sends after connecting.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.FLOWIX_DEFAULT_CONFIG
import com.altenex.flowix.jbplugin.PluginFixture
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.ui.WelcomeDialog
import com.altenex.flowix.jbplugin.writeTo
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogWrapper
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ConsentTest {
    @Test
    fun `a new plugin version asks again, Allow passes --enable-statistics and sends the workspace info once`(@TempDir dir: Path) {
        // A loopback ServerSocket with a backlog of one stands in for the server's management
        // endpoint.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { management ->
            Files.createDirectories(dir.resolve(".flowix"))
            // The default managePort 7777 is replaced by the socket's port, so ManagerService
            // connects here.
            FLOWIX_DEFAULT_CONFIG.replace("7777", "${management.localPort}").writeTo(dir.resolve(".flowix/flowix.yaml").toFile())
            PluginFixture.withProject(dir) { project ->
                val settings = service<SettingsService>().userSettings
                // An older stored version makes initialize ask for consent again.
                settings.version = "0.0.1"
                val shown = mutableListOf<DialogWrapper>()
                // The hook catches every dialog, records it and answers it with the Allow button,
                // so nothing opens on screen.
                DialogWrapper.testDialog = java.util.function.Function { shown.add(it); "Allow" }
                try {
                    project.service<FlowixService>().initialize()
                } finally {
                    DialogWrapper.testDialog = null
                }
                assertTrue(shown.single() is WelcomeDialog)
                assertEquals(UserSettings.YES, settings.anonymousStatistic)
                assertEquals(project.service<ConfigService>().version, settings.version)
                assertTrue("--enable-statistics" in project.service<ConfigService>().getArguments())

                // connect sends the workspace info, and the extra APP_CONNECTED event checks that
                // it goes out only once.
                assertTrue(project.service<ManagerService>().connect())
                project.submitEvent(Topics.APP_CONNECTED) // a later connection sends nothing more
                management.accept().use { socket ->
                    socket.soTimeout = 1_000
                    val input = DataInputStream(socket.getInputStream())
                    // The frame is one 'W' byte, a 4-byte big-endian length as read by readInt,
                    // then that many bytes of JSON.
                    assertEquals('W'.code, input.read())
                    val info = ObjectMapper().readTree(ByteArray(input.readInt()).also(input::readFully))
                    assertEquals(settings.workspaceId, info["id"].asInt())
                    // The counter shows one send, and a read that times out after 1 s shows no
                    // second frame came.
                    assertEquals(1, settings.workspaceSent)
                    assertFailsWith<SocketTimeoutException> { input.read() }
                }
            }
        }
    }
}
