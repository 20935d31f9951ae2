/*
 * Builds the Kotlin UI DSL rows of the mock editor: the name and enabled state, the mock YAML
 * file, the query type, the CSV data file, the delay, and one panel per column definition. Each
 * control is bound to a Mock or Field with bindText, bindItem or bindIntText, so values are
 * written back when the panel is applied. Two shared observable flags drive enablement: editable
 * for the whole form, and dataFieldEnabled, which the query-type combo box sets and
 * dataControlsEnabled combines with editable for the CSV and column controls. File names are
 * changed on disk through renameFile inside mock.mockPath, and a file-chooser result is accepted
 * only when isCorrect finds it under the project's MOCK_PATH user data.
 */
package com.altenex.flowix.jbplugin.ui.editor

import com.altenex.flowix.jbplugin.apiVersionSatisfy
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.data.ensureCsvFile
import com.altenex.flowix.jbplugin.internal.PGConstants
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.ui.Icons
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog
import com.altenex.flowix.jbplugin.ui.isNoDataQuery
import com.altenex.flowix.jbplugin.ui.showQueryTypeError
import com.altenex.flowix.jbplugin.ui.validation.mustBeNotEmpty
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.ui.layout.selectedValueMatches
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import unnamed.withExtensionFilterCompat
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.notExists

/**
 * Builders for composing portions of the mock editor UI.
 *
 * Each function adds a set of related controls to a parent builder (`Row` or `Panel`).
 */

internal fun Row.buildNameRow(
    mock: Mock,
    editable: ObservableProperty<Boolean>
) {
    // The name is written to the mock on apply and the field is disabled whenever editable turns
    // false.
    textField().columns(25).bindText(mock::name)
        .validationInfo {
            // Only lengths of 51 or more give an error; an empty name passes this check.
            when (it.text.length > 50) {
                true -> error("Text length must not exceed 50 characters")
                else -> null
            }
        }.enabledIf(editable)
    // Any state other than DISABLED shows as checked, and a checked box writes back ON_FLY, so
    // another non-disabled state becomes ON_FLY whenever this setter runs.
    checkBox("Enabled")
        .bindSelected({ mock.state != MockState.DISABLED }, { mock.state = if (it) MockState.ON_FLY else MockState.DISABLED })
        .applyToComponent { toolTipText = "If the checkbox is off, requests will not be intercepted by this rule." }
}

internal fun Row.buildFileNameRow(
    project: Project,
    mock: Mock,
    editable: ObservableProperty<Boolean>
) {
    // The field shows the name without ".yaml". On apply, spaces become underscores and ".yaml" is
    // appended, e.g. "my mock" becomes "my_mock.yaml". Editability is read once from editable here
    // and does not follow later changes.
    val fileNameField = textField().columns(25)
        .bindText({ mock.mockFileName?.withoutExtension("yaml") ?: "" }, { v ->
            var newVal = v.replace(" ", "_") + ".yaml"
            // The file is renamed before mockFileName is replaced, because renameFile needs the
            // old name to find the existing file.
            renameFile(mock.mockPath, mock.mockFileName, newVal)
            mock.mockFileName = newVal
        })
        .applyToComponent { isEditable = editable.get() }
        .validationInfo {
            // An empty field blocks apply with this message.
            mustBeNotEmpty(
                it.text, "Enter the file name; the field cannot be empty"
            )
        }
    // This chooser button is built but never shown; it would put the chosen file's full name in
    // the field and move mock.mockPath to that file's folder.
    actButton(object : AnAction(Icons.OPEN) {

        override fun actionPerformed(e: AnActionEvent) {
            val fileDescriptor = FileChooserDescriptor(true, false, false, false, false, false).apply {
                title = "Choose Mock File"
            }
            // The YAML extension filter is added only when apiVersionSatisfy accepts "2024.3";
            // otherwise the chooser lists every file.
            if (apiVersionSatisfy("2024.3")) {
                fileDescriptor.withExtensionFilterCompat("YAML", "yml", "yaml")
            }
            // The chooser preselects the current mock file only when it already exists on disk;
            // otherwise it opens with nothing selected.
            val toSelect = mock.getFullMockPath()
                .takeIf { Files.exists(it) }
                ?.let { LocalFileSystem.getInstance().refreshAndFindFileByIoFile(it.toFile()) }
            FileChooser.chooseFile(fileDescriptor, project, null, toSelect) {
                val path = it.parent.path
                // A folder outside the mock directory is rejected with a notification from
                // isCorrect and leaves both the field and the mock unchanged.
                if (Paths.get(path).isCorrect(getMockPath(project))) {
                    fileNameField.component.text = it.name
                    mock.mockPath = path
                }
            }
        }
    }).visible(false)

    // Opens the mock's YAML file and moves the caret to the entry whose id matches this mock.
    actButton(object : AnAction("Open File", null, Icons.EDIT) {
        override fun actionPerformed(e: AnActionEvent) {
            // Both lookups throw instead of returning quietly, so a missing file surfaces as an
            // exception from the action.
            val vf = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(mock.getFullMockPath())
                ?: throw IllegalStateException("Virtual file not found: ${mock.getFullMockPath()}")
            FileEditorManager.getInstance(project).openFile(vf)
            val psiFile = PsiManager.getInstance(project).findFile(vf)
                ?: throw IllegalStateException("PSI file not found: ${mock.getFullMockPath()}")
            // first() throws when the PSI file holds no YAML document.
            val yamlDocument = psiFile.children.filterIsInstance<YAMLDocument>().first()
            // Key-value pairs are searched at every depth; the first with key "id" and a value
            // equal to mock.id as text wins. Without a match the file stays open and the caret is
            // not moved.
            val yamlValue = PsiTreeUtil.findChildrenOfType(yamlDocument, YAMLKeyValue::class.java)
                .firstOrNull { it.keyText == "id" && it.valueText == mock.id.toString() } ?: return
            // The selected editor is expected to be the file opened above.
            val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
            val offset = yamlValue.textOffset
            editor.caretModel.moveToOffset(offset)
            editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        }
    })
}

/**
 * The choice made here feeds queryTypeProperty and dataFieldEnabled, which the CSV row and field
 * rows read.
 */
internal fun Row.buildQueryTypeRow(
    mock: Mock,
    editable: ObservableProperty<Boolean>,
    queryTypeProperty: ObservableMutableProperty<String>,
    dataFieldEnabled: ObservableMutableProperty<Boolean>
) {
    // The model lists PGConstants.STATUS_LIST and starts on the mock's current statusTag.
    val model = CollectionComboBoxModel(PGConstants.STATUS_LIST, mock.statusTag)
    comboBox(model).columns(8)
        .bindItem({ mock.statusTag }, {
            // The setter asserts a non-null selection, so an empty selection throws on apply.
            mock.statusTag = it!!
            queryTypeProperty.set(it)
        })
        .onChanged { dropDown ->
            val selected = dropDown.selectedItem as? String ?: return@onChanged
            mock.statusTag = selected
            queryTypeProperty.set(selected)
            // A no-data query type sets dataFieldEnabled to false, which disables the CSV and
            // column controls through dataControlsEnabled.
            dataFieldEnabled.set(!isNoDataQuery(selected))
        }
        .validationInfo {
            when {
                // A SELECT-type query with no columns defined fails validation; every other
                // combination passes.
                PGConstants.SELECT_QUERIES.contains(it.model.selectedItem) && mock.fields.isEmpty() -> error("At least one column must be added")
                else -> null
            }
        }
        .enabledIf(editable)

    // The row-count field is hidden, and its editability is read only once at build time.
    textField().columns(9).bindText(mock::statusCount).applyToComponent {
        toolTipText = "Row count"
        isEditable = editable.get()
    }
        .visible(false)
}

/**
 * onCsvEnsured runs after a CSV file has been ensured, and prepareForGeneration must return true
 * before the data generation dialog opens.
 */
internal fun Row.buildCsvPathRow(
    project: Project,
    mock: Mock,
    mockType: MockType,
    editable: ObservableProperty<Boolean>,
    queryTypeProperty: ObservableProperty<String>,
    dataFieldEnabled: ObservableProperty<Boolean>,
    onCsvEnsured: () -> Unit,
    prepareForGeneration: () -> Boolean
) {
    val dataControlsEnabled = dataControlsEnabled(editable, dataFieldEnabled)
    // On apply a blank value clears csvFile without touching files; otherwise "my data" becomes
    // "my_data.csv".
    val csvField = textField().columns(25)
        .bindText(
            { mock.csvFile?.withoutExtension("csv") ?: "" },
            { v ->
                val filename = when (v.isBlank()) {
                    true -> null
                    // An existing file of the new name (e.g. one chosen by Select File) is used as it
                    // is; only a new name renames the old file.
                    else -> (v.replace(" ", "_") + ".csv")
                        .also { if (Files.notExists(Paths.get(mock.mockPath, it))) renameFile(mock.mockPath, mock.csvFile ?: "null", it) }
                }
                mock.csvFile = filename
            })
        .enabledIf(dataControlsEnabled)

    // The event empties only the field text; mock.csvFile changes only when the binding is
    // applied. Each call of this builder opens another connection on the project bus.
    project.messageBus.connect().subscribe(Topics.CLEAR_CSV_PATH_EVENT, RunEvent {
        csvField.component.text = ""
    })

    actButton(object : AnAction("Select File", null, Icons.OPEN) {
        override fun actionPerformed(e: AnActionEvent) {
            // No-data query types cannot have a CSV file, so the action stops with an error
            // instead.
            if (isNoDataQuery(queryTypeProperty.get())) {
                showQueryTypeError(); return
            }
            val fileDescriptor = FileChooserDescriptor(true, false, false, false, false, false).apply {
                title = "Select File"
            }
            if (apiVersionSatisfy("2024.3")) {
                fileDescriptor.withExtensionFilterCompat("csv")
            }
            // The current CSV file is preselected only when it has a name and exists in
            // mock.mockPath.
            val toSelect = mock.csvFile?.takeIf { it.isNotEmpty() }
                ?.let { File(mock.mockPath, it) }
                ?.takeIf { it.exists() }
                ?.let { LocalFileSystem.getInstance().refreshAndFindFileByIoFile(it) }
            FileChooser.chooseFile(fileDescriptor, project, null, toSelect) {
                val path = it.parent.path
                val mockPath = getMockPath(project)
                if (Paths.get(path).isCorrect(mockPath)) {
                    // Only the bare name goes into the field, so the setter resolves it against
                    // mock.mockPath, and since that file exists it is used as it is and not
                    // renamed.
                    csvField.component.text = it.name.withoutExtension("csv")
                }
            }
        }
    }).visibleIf(editable).enabledIf(dataControlsEnabled)

    actButton(object : AnAction("Create File / Open File", null, Icons.EDIT) {
        override fun actionPerformed(e: AnActionEvent) {
            if (isNoDataQuery(queryTypeProperty.get())) {
                showQueryTypeError(); return
            }
            // The field is refreshed from mock.csvFile after ensureCsvFile, so any name set during
            // that call shows up in the form.
            val csvPath = mock.ensureCsvFile()
            csvField.component.text = mock.csvFile.withoutExtension("csv")
            onCsvEnsured()
            val vf = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(csvPath)
            // The non-null assertion throws if the virtual file system cannot find the ensured
            // path.
            FileEditorManager.getInstance(project).openFile(vf!!)
        }
    }).visibleIf(editable).enabledIf(dataControlsEnabled)

    // This button exists only for TRACE mocks, and its enabled state is fixed when the row is
    // built.
    actButton(object : AnAction("Open File", null, Icons.EDIT) {
        override fun actionPerformed(e: AnActionEvent) {
            // The assertion relies on the button being enabled only when csvFile was non-blank at
            // build time.
            val csvRelativePath = mock.csvFile!!
            val fullPath = Paths.get(mock.mockPath, csvRelativePath)
            // A missing file ends with an informational notice instead of an exception.
            if (fullPath.notExists()) {
                notifyInfo("CSV file does not exist: ${fullPath.fileName}")
                return
            }
            val file = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(fullPath) ?: run {
                notifyError("Virtual file not found: $fullPath")
                return
            }
            FileEditorManager.getInstance(project).openFile(file)
        }
    }).visible(mockType == MockType.TRACE).enabled(!mock.csvFile.isNullOrBlank())

    actButton(object : AnAction("Generate Data", null, Icons.GENERATE) {
        override fun actionPerformed(e: AnActionEvent) {
            // Generation is refused with a dialog when no columns are defined; otherwise
            // prepareForGeneration decides.
            val readyForGeneration = if (mock.fields.isEmpty()) {
                Messages.showErrorDialog(
                    "Please define table columns for the mock before proceeding", "Error"
                ); false
            } else {
                prepareForGeneration()
            }
            if (readyForGeneration) {
                // The CSV file is ensured before the dialog opens, and its name without ".csv"
                // goes into the field.
                csvField.component.text = mock.ensureCsvFile().fileName.toString().withoutExtension("csv")
                onCsvEnsured()
                DataGenDialog(project, mock.id, mock.fields).show()
            }
        }
    }).visibleIf(editable).enabledIf(dataControlsEnabled)

    // Clearing changes the text and the mock at once and does not delete any file on disk.
    actButton(object : AnAction("Clear", null, AllIcons.Diff.Remove) {
        override fun actionPerformed(e: AnActionEvent) {
            csvField.component.text = ""
            mock.csvFile = null
        }
    }).visibleIf(editable).enabledIf(dataControlsEnabled)
}

internal fun Row.buildDelayRow(
    mock: Mock,
    editable: ObservableProperty<Boolean>
) {
    val notice = "Specify either a fixed delay or a range for a random delay. Valid values: 0-600000."
    textField().columns(25)
        .bindText(mock::delay)
        .comment("Example: 500, 500-900")
        .applyToComponent {
            // The "0" placeholder shows only while the field is empty, and an empty value passes
            // validation.
            emptyText.text = "0"
            this@buildDelayRow.contextHelp(notice)
        }
        .validationInfo {
            val text = it.text
            // The regex allows only digits, optionally followed by a dash and more digits. "500"
            // and "600000" pass, "600001" fails; "500-900" passes, but "900-500", "500-500" and
            // "0-0" fail because lower must be below upper. Digits too long for a Long make
            // toLongOrNull return null, and the value then fails.
            val isOk = Regex("""\d+(-\d+)?""").matches(text) && run {
                val times = text.split("-")
                val lower = times[0].toLongOrNull() ?: return@run false
                when (times.size) {
                    1 -> {
                        0 <= lower && lower < 600001
                    }

                    else -> {
                        val upper = times[1].toLongOrNull() ?: return@run false
                        0 <= lower && lower < upper && 1 <= upper && upper < 600001
                    }
                }
            }
            // The error appears only for non-empty text that fails the check above.
            when (text.isNotEmpty() && !isOk) {
                true -> error(notice)
                else -> null
            }
        }
        .enabledIf(editable)
}

/**
 * Column controls follow dataControlsEnabled; removeAction is supplied by the caller, which
 * decides what removing the row means.
 */
internal fun Panel.buildFieldRow(
    field: Field,
    editable: ObservableProperty<Boolean>,
    dataFieldEnabled: ObservableProperty<Boolean>,
    nameValidator: ValidationInfoBuilder.(String) -> ValidationInfo?,
    removeAction: () -> Unit
) {
    val dataControlsEnabled = dataControlsEnabled(editable, dataFieldEnabled)
    panel {
        row {
            panel {
                row {
                    panel {
                        row {
                            label("Position:")
                            // Editability is taken once from the predicate, while enabledIf keeps
                            // the enabled state current.
                            textField()
                                .bindIntText(field::position)
                                .columns(3)
                                .applyToComponent { isEditable = dataControlsEnabled.invoke() }
                                .enabledIf(dataControlsEnabled)
                        }
                    }
                    panel {
                        row {
                            label("Name:")
                            textField().bindText(field::name)
                                .columns(12)
                                .applyToComponent {
                                    setSize(50, 50)
                                    isEditable = dataControlsEnabled.invoke()
                                }
                                .validationInfo { nameValidator(it.text) }
                                .enabledIf(dataControlsEnabled)
                        }
                    }
                    // The combo box starts on the type whose oid equals field.oid, or
                    // PGType.UNKNOWN when none matches.
                    val pgTypes = PGType.supportedTypes
                    val typeModel = CollectionComboBoxModel<PGType>(
                        pgTypes,
                        pgTypes.firstOrNull { it.oid == field.oid } ?: PGType.UNKNOWN
                    )
                    val dataTypeComboBox = comboBox(typeModel)
                        .columns(14)
                        .bindItem({ pgTypes.find { it.oid == field.oid } },
                            {
                                if (it != null) {
                                    field.oid = it.oid
                                    field.length = it.size
                                }
                            }).enabledIf(dataControlsEnabled)
                        .applyToComponent { ComboboxSpeedSearch.installSpeedSearch(this) { it.toString() } }
                    panel {
                        row {
                            label("Length:")
                            textField().bindIntText(field::length)
                                .columns(6)
                                .applyToComponent { isEditable = dataControlsEnabled.invoke() }
                                .enabledIf(dataControlsEnabled)
                        }.visibleIf(dataTypeComboBox.component.selectedValueMatches {
                            it in setOf(PGType.VARCHAR, PGType.CHAR, PGType.BPCHAR)
                        })
                        row {
                            label("Precision:")
                            textField().bindIntText(field::precision)
                                .columns(6)
                                .applyToComponent { isEditable = dataControlsEnabled.invoke() }
                                .enabledIf(dataControlsEnabled)
                        }.visibleIf(dataTypeComboBox.component.selectedValueMatches {
                            // Precision and Scale are shown only while NUMERIC is selected.
                            it == PGType.NUMERIC
                        })
                    }
                    panel {
                        row {
                            label("Scale")
                            textField().bindIntText(field::scale)
                                .columns(6)
                                .applyToComponent {
                                    isEditable = dataControlsEnabled.invoke()
                                    contextHelp("For unconstrained numeric type, leave both precision and scale set to 0")
                                }.enabledIf(dataControlsEnabled)
                        }.visibleIf(dataTypeComboBox.component.selectedValueMatches {
                            it == PGType.NUMERIC
                        })
                    }
                }
            }
            panel {
                row {
                    // The button only calls removeAction; any change to the field list is left to
                    // the caller.
                    actButton(object : AnAction(AllIcons.Diff.Remove) {
                        override fun actionPerformed(e: AnActionEvent) {
                            removeAction()
                        }
                    })
                        .visibleIf(editable)
                        .enabledIf(dataControlsEnabled)
                }
            }
        }
    }
}

/**
 * Predicate that enables UI controls only when both the form is editable and the current query type allows data fields.
 */
private fun dataControlsEnabled(
    editable: ObservableProperty<Boolean>,
    dataFieldEnabled: ObservableProperty<Boolean>
): ComponentPredicate = object : ComponentPredicate() {
    // Both flags must be true, e.g. an editable form with a no-data query type still disables data
    // controls.
    override fun invoke(): Boolean = editable.get() && dataFieldEnabled.get()
    // Each flag change recomputes the combined value, so the listener always receives the current
    // result and not just the flag that changed.
    override fun addListener(listener: (Boolean) -> Unit) {
        editable.afterChange { listener(invoke()) }
        dataFieldEnabled.afterChange { listener(invoke()) }
    }
}

/**
 * Returns null when MOCK_PATH is not set for the project, which makes isCorrect reject every
 * chosen path.
 */
private fun getMockPath(project: Project): Path? {
    val mockPath = project.getUserData(Keys.MOCK_PATH)
    return mockPath?.toPath()
}

/**
 * Wraps the platform version-specific ActionButton creation to simplify usage with DSL extensions.
 */
internal fun Row.actButton(visibleIf: ObservableProperty<Boolean>, action: AnAction): Cell<ActionButton> {
    // When apiVersionSatisfy accepts "2024.1" the DSL's actionButton is used; otherwise an
    // ActionButton is built by hand.
    return if (apiVersionSatisfy("2024.1")) {
        actionButton(action).visibleIf(visibleIf)
    } else {
        // The fallback clones the action's template presentation and uses the platform's default
        // minimum toolbar button size.
        cell(ActionButton(action, action.templatePresentation.clone(), "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE))
            .visibleIf(visibleIf)
    }
}

/**
 * Convenience overload that defaults to a visible button bound to a constant property.
 */
internal fun Row.actButton(action: AnAction): Cell<ActionButton> {
    // The constant true property keeps the button visible, and callers narrow this with visible or
    // visibleIf.
    return actButton(AtomicProperty(true), action)
}

/**
 * Strips the provided extension from the filename when present.
 */
private fun String?.withoutExtension(ext: String): String {
    // substringBefore cuts at the first ".ext" and returns the whole string when it is absent:
    // "a.yaml" gives "a", "a" stays "a", and null gives "".
    return this?.substringBefore(".$ext") ?: ""
}

/**
 * Renames or creates a file inside the mock directory as necessary.
 */
private fun renameFile(mockPath: String, oldFileName: String?, newFileName: String?) {
    // Both paths are plain concatenations under mockPath, so a name with subfolders resolves below
    // it.
    val oldPath = Paths.get("$mockPath/$oldFileName")
    val newPath = Paths.get("$mockPath/$newFileName")
    // An existing old file is moved; Files.move without options throws FileAlreadyExistsException
    // when a different target exists and does nothing when both names are the same file. With no
    // old file, an empty new file is created unless one already exists.
    if (Files.exists(oldPath)) {
        Files.move(oldPath, newPath)
        notifyInfo("Renamed file: ${oldPath.fileName} -> ${newPath.fileName}")
    } else if (Files.notExists(newPath)) {
        Files.createFile(newPath)
        notifyInfo("Created file: ${newPath.fileName}")
    }
}

/**
 * Confirms that the chosen path resides within the configured mock directory.
 */
private fun Path.isCorrect(mockPath: Path?): Boolean {
    // A null mock directory returns false without a notification. startsWith compares whole path
    // elements, so /m/mocks/sub matches /m/mocks but /m/mocks2 does not.
    return mockPath?.let {
        val isCorrect = startsWith(it)
        if (!isCorrect) {
            notifyError("You should specify a subfolder inside $it")
        }
        return isCorrect
    } ?: false
}
