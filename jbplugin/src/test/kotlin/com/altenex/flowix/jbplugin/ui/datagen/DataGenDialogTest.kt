/*
 * Checks the data-generation dialog against a temporary project folder, with no dialog ever shown.
 * Each test loads the config and creates a mock with a BIGINT id column and a VARCHAR item column.
 * It builds the dialog from that mock and drives it by setting its combo boxes and text fields by
 * position. The first test seeds the remembered templates and points the management port at a
 * local socket. It then presses OK and checks the request file, the message sent over the socket
 * and the updated templates. The second test checks that bad input is refused before any request
 * file exists.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.FLOWIX_DEFAULT_CONFIG
import com.altenex.flowix.jbplugin.PluginFixture
import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.services.ManagerService
import com.altenex.flowix.jbplugin.writeTo
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.UIUtil
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DataGenDialogTest {
    /**
     * Field order fixes widget order: the id widgets come before the item widgets, so the
     * positional indexes used below depend on it.
     */
    private val fields = listOf(
        Field("id", 1, PGType.BIGINT.oid),
        Field("item", 2, PGType.VARCHAR.oid, length = 40),
    )

    /** The last templates: BIGINT values remembered from a column of another mock. */
    private val lastTemplates = """{"rowsCount":7,"fieldsOptions":{"BIGINT":{"columnName":"other","format":"","min":"",""" +
        """"max":"","theme":"","values":"7,8","allowNulls":false}}}"""

    /**
     * Reads DialogWrapper's private centerPanel by reflection, so a test can reach the built panel
     * without showing the dialog.
     */
    private fun DataGenDialog.center() =
        DialogWrapper::class.java.getDeclaredField("centerPanel").apply { isAccessible = true }.get(this) as JComponent

    /** Text fields in order: row count; id: min, max, step, values; item: min, max, values. */
    private fun JComponent.textFields() = UIUtil.uiTraverser(this).filter(JTextField::class.java)

    private fun JComponent.combos() = UIUtil.uiTraverser(this).filter(JComboBox::class.java)

    @Test
    fun `OK writes the request with one option per column, sends G and remembers the templates`(@TempDir dir: Path) {
        // Port 0 picks a free port and the backlog is 1, so ManagerService can connect before
        // accept is called; the connection is accepted only after OK.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { management ->
            Files.createDirectories(dir.resolve(".flowix/system"))
            // The default config's management port 7777 is replaced by the port of the socket
            // above.
            FLOWIX_DEFAULT_CONFIG.replace("7777", "${management.localPort}").writeTo(dir.resolve(".flowix/flowix.yaml").toFile())
            // Seeded templates give the dialog rowsCount 7 and the BIGINT values "7,8", which the
            // request below must carry for the id column.
            Files.writeString(dir.resolve(".flowix/system/lt.json"), lastTemplates)
            PluginFixture.withProject(dir) { project ->
                project.service<ConfigService>().loadConfiguration()
                val mock = project.service<FlowixService>().newMock("mocks").apply { fields.addAll(this@DataGenDialogTest.fields) }
                assertTrue(project.service<ManagerService>().connect())
                val dialog = DataGenDialog(project, mock.id, mock.fields)

                val combos = dialog.center().combos() // id type, item type, category, subcategory
                // Switching item to THEMATIC with a category and subcategory, then back and forth,
                // must still leave the request with an empty theme.
                combos[1].selectedItem = GenType.THEMATIC
                combos[2].selectedItem = "food"
                combos[3].selectedItem = "dish"
                combos[1].selectedItem = GenType.CUSTOM // clears the category without calling its handler
                combos[1].selectedItem = GenType.THEMATIC
                combos[1].selectedItem = GenType.CUSTOM
                // Index 7 is the item values field.
                dialog.center().textFields()[7].text = "soup,null"
                dialog.clickDefaultButton()

                val system = dir.resolve(".flowix/system")
                val genFile = system.resolve(buildGenMetadataFileName(mock.id))
                val request = ObjectMapper().readTree(genFile.toFile())
                assertEquals(7, request["rowsCount"].asInt())
                assertEquals(listOf("id", "item"), request["options"].map { it["columnName"].asText() })
                assertEquals("7,8", request["options"][0]["values"].asText())
                assertEquals("soup,null", request["options"][1]["values"].asText())
                assertEquals("", request["options"][1].path("theme").asText(""))
                // The message is one command byte 'G', then a 4-byte big-endian length, then that
                // many bytes of a JSON string holding the request file's path.
                management.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    assertEquals('G'.code, input.read())
                    val payload = ByteArray(input.readInt()).also(input::readFully)
                    assertEquals(genFile.toString(), ObjectMapper().readValue(payload, String::class.java))
                }
                // OK saves each column's options under its PG type name, so the seeded BIGINT
                // entry for column "other" is replaced by the one for id.
                val templates = ObjectMapper().readTree(system.resolve("lt.json").toFile())["fieldsOptions"]
                assertEquals("id", templates["BIGINT"]["columnName"].asText())
                assertEquals("soup,null", templates["VARCHAR"]["values"].asText())
            }
        }
    }

    @Test
    fun `invalid input is refused with its message and nothing is requested`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            project.service<ConfigService>().loadConfiguration()
            val mock = project.service<FlowixService>().newMock("mocks").apply { fields.addAll(this@DataGenDialogTest.fields) }
            val dialog = DataGenDialog(project, mock.id, mock.fields)
            val texts = dialog.center().textFields()

            // Row count 0 is outside 1..1000000, and an id min of 500 exceeds its max of 20; each
            // should give one message.
            texts[0].text = "0"
            texts[1].text = "500"
            texts[2].text = "20"
            dialog.clickDefaultButton()

            // distinct keeps each message once, in the order validateAll returns them.
            assertEquals(
                listOf(
                    "Please specify a valid number in range 1..1000000",
                    "The minimum value must be less than or equal to the maximum value",
                ),
                (dialog.center() as DialogPanel).validateAll().map { it.message }.distinct()
            )
            // No request file exists, so the refused OK wrote nothing.
            assertFalse(Files.exists(dir.resolve(".flowix/system").resolve(buildGenMetadataFileName(mock.id))))
        }
    }
}
