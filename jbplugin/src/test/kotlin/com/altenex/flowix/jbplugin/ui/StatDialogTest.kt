/*
 * Feeds two statistics lines over a real socket to the plugin's Client, then checks what
 * StatService collected as the StatDialog shows it: the list, the totals, the duration, navigation
 * to the mock, and the CSV export. The dialog is built on StatService's queries list before any
 * data arrives, and the lines added later still appear in it.
 */
package com.altenex.flowix.jbplugin.ui

import com.altenex.flowix.jbplugin.Client
import com.altenex.flowix.jbplugin.PluginFixture
import com.altenex.flowix.jbplugin.data.Query
import com.altenex.flowix.jbplugin.listeners.MockIdEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.services.StatService
import com.altenex.flowix.jbplugin.services.exportStatistic
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBList
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StatDialogTest {
    /**
     * A fixed id, so that the expected navigation event and CSV line can name it.
     */
    private val mockId = UUID.fromString("6f1c2b4e-2222-4a4a-9c9c-000000000001")

    @Test
    fun `the server's S lines are listed with totals, navigate to their mock and export to a new CSV`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            val dialog = StatDialog(project, project.service<StatService>().queries)
            val navigated = mutableListOf<UUID>()
            // Navigation is observed as MOCK_ID_EVENT messages on the project bus.
            project.messageBus.connect(project).subscribe(Topics.MOCK_ID_EVENT, MockIdEvent { navigated.add(it) })

            // the S lines as the server's ManageConnectionTask writes them (Utils.asJson of a stats Query)
            val scope = CoroutineScope(Dispatchers.IO)
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
                val client = Client("localhost", scope)
                // The client connects to the loopback server, which then accepts and writes the
                // two lines.
                assertTrue(client.connect(server.localPort))
                server.accept().use {
                    // Each line is an S followed by one JSON object and a newline; the first names
                    // the mock, the second has a null mock.
                    it.getOutputStream().write(
                        ("S{\"query\":\"select * from users\",\"mock\":\"$mockId\",\"startTime\":\"2026-12-17T14:33:28.858945749Z\"," +
                            "\"endTime\":\"2026-12-17T14:33:28.882314217Z\",\"columns\":2,\"rows\":2}\n" +
                            "S{\"query\":\"select now()\",\"mock\":null,\"startTime\":\"2026-12-17T14:33:28.904107477Z\"," +
                            "\"endTime\":\"2026-12-17T14:33:28.904772788Z\",\"columns\":1,\"rows\":1}\n").toByteArray()
                    )
                    // Polls every 20 ms for up to 5 s until both lines are parsed into queries.
                    val deadline = System.currentTimeMillis() + 5_000
                    while (project.service<StatService>().queries.size < 2 && System.currentTimeMillis() < deadline) {
                        Thread.sleep(20)
                    }
                }
                client.close()
            }
            scope.cancel()
            // Lets any UI updates queued by the client run before the dialog is inspected.
            SwingUtilities.invokeAndWait { }

            // The dialog's content is read through DialogWrapper's private centerPanel field,
            // since the dialog is never shown.
            val panel = DialogWrapper::class.java.getDeclaredField("centerPanel").apply { isAccessible = true }.get(dialog) as JComponent
            val list = UIUtil.uiTraverser(panel).filter(JBList::class.java).single()
            // Text fields are found by their tool tip, which acts as a label here.
            val text = { tip: String -> UIUtil.uiTraverser(panel).filter(JTextComponent::class.java).first { it.toolTipText == tip }.text }
            assertEquals(listOf("select * from users", "select now()"), (0 until list.model.size).map { (list.model.getElementAt(it) as Query).query })
            // Two queries in total, and one mocked, since only the first line has a mock id.
            assertEquals("2", text("Statistics total"))
            assertEquals("1", text("Statistics mocked"))

            list.selectedIndex = 0
            // The two timestamps differ by 23,368,468 ns, which shows as 23ms 368μs, with the
            // nanoseconds below a microsecond dropped.
            assertEquals("23ms 368μs", text("Statistics duration"))
            // The navigate button publishes the selected query's mock id.
            UIUtil.uiTraverser(panel).filter(ActionButton::class.java).first { it.text == "Navigate to mock" }.doClick()
            assertEquals(listOf(mockId), navigated)

            val csv = dir.resolve("statistics.csv")
            // The export writes a header and one line per query, with the same duration format.
            // For the second query, 665,311 ns gives 0ms 665μs, a missing mock is written as null,
            // and the SQL is quoted.
            exportStatistic(project.service<StatService>().queries, csv)
            assertEquals(
                listOf(
                    "startTime,endTime,duration,mock,columns,rows,query",
                    "2026-12-17T14:33:28.858945749Z,2026-12-17T14:33:28.882314217Z,23ms 368μs,$mockId,2,2,\"select * from users\"",
                    "2026-12-17T14:33:28.904107477Z,2026-12-17T14:33:28.904772788Z,0ms 665μs,null,1,1,\"select now()\""
                ), Files.readAllLines(csv)
            )
        }
    }
}
