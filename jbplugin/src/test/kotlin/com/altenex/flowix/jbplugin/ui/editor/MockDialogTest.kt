/*
 * Checks the mock editor dialog in a temporary project by editing its widgets, pressing OK or
 * Apply, and reading the saved YAML back from disk. Mocks are created through FlowixService. The
 * dialog's save callback writes just that mock with saveMocks, so disk contents show exactly what
 * a press saved. Main-panel and column-subpanel widgets are found by type and then by position,
 * text or contents. The tests cover renaming within a folder, removing columns, blank column
 * names, switching CSV files, refused conditions and saving an error instead of data.
 */
package com.altenex.flowix.jbplugin.ui.editor

import com.altenex.flowix.jbplugin.PluginFixture
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.data.SqlState
import com.altenex.flowix.jbplugin.data.serialization.MockDeserializer
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import com.altenex.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.FlowixService
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.UIUtil
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MockDialogTest {
    /** The editor as the Mocks tree opens it: OK and Apply save the mock through FlowixService. */
    private fun editor(project: Project, mock: Mock): MockDialog {
        val flowix = project.service<FlowixService>()
        // The first callback writes only this mock; the second does nothing.
        return MockDialog(project, mock, MockType.MOCK, { flowix.saveMocks(listOf(mock)) }, {}, modelsContext = flowix.modelsContext)
    }

    /** Main panel text fields in order: name, file name, error text, (hidden) row count, CSV path, delay. */
    private fun JComponent.textFields() = UIUtil.uiTraverser(this).filter(JTextField::class.java)

    /**
     * The condition is the panel's only text area; single throws if there is none or more than
     * one.
     */
    private fun JComponent.condition() = UIUtil.uiTraverser(this).filter(JTextArea::class.java).single()

    /**
     * Finds a combo by its items rather than by position: the first combo that lists item.
     */
    private fun JComponent.comboWith(item: Any) = UIUtil.uiTraverser(this).filter(JComboBox::class.java)
        .first { combo -> (0 until combo.itemCount).any { combo.getItemAt(it) == item } }

    /**
     * Parses one YAML file into a list of mocks; callers take single() when the file holds one
     * mock.
     */
    private fun load(file: Path) = MockDeserializer(SnakeYamlReader(NioFileAccessor())).parse(file)

    /** A saved SELECT mock in the mocks folder with BIGINT columns of [names]. */
    private fun selectMock(project: Project, csvFile: String?, vararg names: String): Mock {
        project.service<ConfigService>().loadConfiguration()
        val flowix = project.service<FlowixService>()
        return flowix.newMock("mocks").apply {
            statusTag = "SELECT"
            this.csvFile = csvFile
            names.forEachIndexed { i, name -> fields.add(Field(name, i + 1, PGType.BIGINT.oid)) }
            // Saving before the dialog opens gives a first version on disk that later assertions
            // compare against.
            flowix.saveMocks(listOf(this))
        }
    }

    @Test
    fun `OK saves the edited mock as YAML, renamed inside its own folder`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            project.service<ConfigService>().loadConfiguration()
            val flowix = project.service<FlowixService>()
            flowix.newFolder("mocks/sub")
            val mock = flowix.newMock("mocks/sub")
            // The path is taken before the edit, since the rename below moves the file.
            val oldFile = mock.getFullMockPath()
            val dialog = editor(project, mock)

            val fields = dialog.panel.textFields()
            fields[0].text = "orders"
            // The file name "my orders" is saved as my_orders.yaml in the mock's own folder, as
            // asserted below.
            fields[1].text = "my orders"
            fields[5].text = "500-900"
            dialog.panel.condition().text = "select * from flowix_orders"
            // SELECT is chosen here before a column is added; index 1 in the column subpanel is
            // that column's name field.
            dialog.panel.comboWith("SELECT").selectedItem = "SELECT"
            UIUtil.uiTraverser(dialog.panel).filter(JButton::class.java).first { it.text == "+ Add Column" }.doClick()
            dialog.subPanel!!.textFields()[1].text = "id"
            dialog.clickDefaultButton()

            assertEquals(DialogWrapper.OK_EXIT_CODE, dialog.exitCode)
            val saved = dir.resolve(".flowix/mocks/sub/my_orders.yaml")
            // The old file is gone, and no copy was written to the parent mocks folder.
            assertFalse(Files.exists(oldFile))
            assertFalse(Files.exists(dir.resolve(".flowix/mocks/my_orders.yaml")))
            val reloaded = load(saved).single()
            assertEquals(mock.id, reloaded.id)
            assertEquals("orders", reloaded.name)
            assertEquals("select * from flowix_orders", reloaded.condition)
            assertEquals("SELECT", reloaded.statusTag)
            assertEquals("500-900", reloaded.delay)
            assertEquals(listOf("id"), reloaded.fields.map { it.name })
        }
    }

    @Test
    fun `removing a column after Apply and pressing OK saves it and drops the mock's generation metadata`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            val mock = selectMock(project, null, "id", "name")
            // A generation metadata file named after the mock's id, which a column change on OK
            // must delete.
            val metadata = Files.createDirectories(dir.resolve(".flowix/system")).resolve("gen_${mock.id}.json")
            Files.writeString(metadata, "{}")
            val dialog = editor(project, mock)
            // Set as testDialog, the function renames the mock and answers Apply; the finally
            // clears it so no later dialog gets this answer.
            DialogWrapper.testDialog = java.util.function.Function { dialog.panel.textFields()[0].text = "users"; "Apply" }
            try {
                dialog.show()
            } finally {
                DialogWrapper.testDialog = null
            }

            // The last action button of the column subpanel is the one that, as asserted below,
            // removes the name column.
            UIUtil.uiTraverser(dialog.subPanel!!).filter(ActionButton::class.java).last().doClick()
            dialog.clickDefaultButton()

            assertEquals(listOf("id"), load(mock.getFullMockPath()).single().fields.map { it.name })
            assertFalse(Files.exists(metadata))
        }
    }

    @Test
    fun `a blank column name turns OK off and is neither applied nor saved by OK, and typing one again turns OK on`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            val mock = selectMock(project, null, "id")
            val dialog = editor(project, mock)
            // The id column's name field, held across the Apply so it can be cleared and refilled.
            val name = dialog.subPanel!!.textFields()[1]

            DialogWrapper.testDialog = java.util.function.Function { name.text = ""; "Apply" }
            try {
                dialog.show()
            } finally {
                DialogWrapper.testDialog = null
            }
            // Apply with a blank name left the saved column list unchanged.
            assertEquals(listOf("id"), load(mock.getFullMockPath()).single().fields.map { it.name })
            assertFalse(dialog.isOKActionEnabled)
            // an edit in the main panel turns OK on again, but OK still refuses the blank column
            dialog.panel.textFields()[0].text = "users"
            dialog.clickDefaultButton()
            assertEquals(listOf("id"), load(mock.getFullMockPath()).single().fields.map { it.name })

            // A non-blank name alone turns OK back on.
            name.text = "code"
            assertTrue(dialog.isOKActionEnabled)
        }
    }

    @Test
    fun `choosing another existing CSV file points the mock at it and keeps both files`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            val mock = selectMock(project, "a.csv", "id")
            val folder = mock.getFullMockPath().parent
            // b.csv already exists, so pointing the mock at it must not overwrite it.
            Files.writeString(folder.resolve("b.csv"), "id\n1\n")
            val dialog = editor(project, mock)

            // Index 4 is the CSV path; "b" without an extension is saved as b.csv.
            dialog.panel.textFields()[4].text = "b"
            dialog.clickDefaultButton()

            assertEquals("b.csv", load(mock.getFullMockPath()).single().csvFile)
            // a.csv keeps the content it had after the first save, and b.csv keeps its own.
            assertEquals(listOf("id", "id\n1\n"), listOf(Files.readString(folder.resolve("a.csv")), Files.readString(folder.resolve("b.csv"))))
        }
    }

    @Test
    fun `an empty or a duplicate condition is refused with its message`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            project.service<ConfigService>().loadConfiguration()
            val flowix = project.service<FlowixService>()
            // The taken condition belongs to a mock in another folder, so duplicates are checked
            // across folders.
            flowix.newMock("mocks").condition = "select * from taken"
            flowix.newFolder("mocks/other")
            val mock = flowix.newMock("mocks/other")
            val dialog = editor(project, mock)

            dialog.panel.condition().text = ""
            dialog.clickDefaultButton()
            assertEquals(listOf("This field is required"), dialog.panel.validateAll().map { it.message })

            dialog.panel.condition().text = "select * from taken"
            dialog.clickDefaultButton()
            assertEquals(listOf("This condition already exists"), dialog.panel.validateAll().map { it.message })

            // Both refusals kept the dialog open, so it never got an OK exit code.
            assertEquals(DialogWrapper.CANCEL_EXIT_CODE, dialog.exitCode)
            // The file still holds "SELECT 0", the condition the new mock had before editing.
            assertEquals("SELECT 0", load(mock.getFullMockPath()).single { it.id == mock.id }.condition)
        }
    }

    @Test
    fun `a returned error is saved with its SQLSTATE and text instead of the data`(@TempDir dir: Path) {
        PluginFixture.withProject(dir) { project ->
            project.service<ConfigService>().loadConfiguration()
            val mock = project.service<FlowixService>().newMock("mocks")
            val dialog = editor(project, mock)

            // The delay of 100 is set before the error is chosen; the save below must drop it.
            dialog.panel.textFields()[5].text = "100"
            UIUtil.uiTraverser(dialog.panel).filter(JCheckBox::class.java).first { it.text == "Return error" }.isSelected = true
            dialog.panel.comboWith(SqlState.UNDEFINED_TABLE).selectedItem = SqlState.UNDEFINED_TABLE
            dialog.panel.textFields()[2].text = "no such table"
            dialog.clickDefaultButton()

            // An error mock is saved with an empty delay, no CSV file and no columns.
            val reloaded = load(mock.getFullMockPath()).single()
            assertEquals(SqlState.UNDEFINED_TABLE, reloaded.error?.sqlState)
            assertEquals("no such table", reloaded.error?.text)
            assertEquals("", reloaded.delay)
            assertNull(reloaded.csvFile)
            assertTrue(reloaded.fields.isEmpty())
        }
    }
}
