// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.dsl.builder

import com.intellij.icons.AllIcons
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.whenChanged
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.impl.DslNode
import com.intellij.ui.dsl.builder.impl.visibleFrom
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.UIManager

/**
 * Builds a DialogPanel of rows, one under the other. A row's label sits in the first column; its cells follow from
 * left to right.
 */
fun panel(init: Panel.() -> Unit): DialogPanel {
    val dialogPanel = DialogPanel(GridBagLayout())
    Panel(dialogPanel, dialogPanel, null).init()
    return dialogPanel
}

sealed interface Align {
    data object FILL : Align
}

/**
 * This AlignX offers only RIGHT, and Align only FILL. The platform's UI DSL differs: its AlignX
 * also has LEFT, CENTER and FILL, and it adds an AlignY for vertical placement.
 */
sealed interface AlignX : Align {
    data object RIGHT : AlignX
}

class Panel internal constructor(
    internal val dialogPanel: DialogPanel,
    private val container: JPanel,
    parent: DslNode?,
) : DslNode(parent) {
    private var rowCount = 0

    fun row(label: String? = null, init: Row.() -> Unit): Row {
        val rowLabel = label?.let { JLabel(it) }
        val row = Row(this, rowLabel)
        val y = rowCount++
        if (rowLabel != null) {
            container.add(rowLabel, GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, Insets(2, 0, 2, 6), 0, 0))
        }
        val x = if (rowLabel != null) 1 else 0
        container.add(row.rowPanel, GridBagConstraints(x, y, 2 - x, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, Insets(0, 0, 0, 0), 0, 0))
        row.init()
        return row
    }

    fun separator(): Row = row { cell(JSeparator()).align(Align.FILL).resizableColumn() }

    /** A titled box of rows. */
    fun group(title: String? = null, init: Panel.() -> Unit): Row = row {
        val box = JPanel(GridBagLayout()).apply { border = BorderFactory.createTitledBorder(title ?: "") }
        cell(box).align(Align.FILL).resizableColumn()
        Panel(dialogPanel, box, this).init()
    }

    fun panel(init: Panel.() -> Unit): Panel {
        lateinit var sub: Panel
        row { sub = panel(init) }
        return sub
    }

    fun enabledIf(predicate: ComponentPredicate): Panel = apply { enabledFrom(predicate) }

    fun enabledIf(property: ObservableProperty<Boolean>): Panel = apply { enabledFrom(property) }

    override fun showEnabled(enabled: Boolean) {
        container.isEnabled = enabled
    }
}

class Row internal constructor(internal val parentPanel: Panel, private val rowLabel: JLabel?) : DslNode(parentPanel) {
    internal val rowPanel = JPanel(GridBagLayout()).apply { isOpaque = false }
    private val filler = JPanel().apply { isOpaque = false }
    private var cellCount = 0

    init {
        addFiller(1.0)
    }

    internal fun <T : JComponent> addCell(component: T, view: JComponent = component): Cell<T> {
        rowPanel.remove(filler)
        val cell = Cell(this, component, view, cellCount++)
        rowPanel.add(cell.slot, cell.constraints)
        addFiller(1.0)
        return cell
    }

    /** A cell that takes the spare width leaves none to the filler at the row's end. */
    internal fun layoutChanged(cell: Cell<*>) {
        (rowPanel.layout as GridBagLayout).setConstraints(cell.slot, cell.constraints)
        rowPanel.remove(filler)
        addFiller(0.0)
        rowPanel.revalidate()
    }

    private fun addFiller(weight: Double) {
        rowPanel.add(filler, GridBagConstraints(cellCount, 0, 1, 1, weight, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, Insets(0, 0, 0, 0), 0, 0))
    }

    fun <T : JComponent> cell(component: T): Cell<T> = addCell(component)

    fun <T : JComponent> scrollCell(component: T): Cell<T> = addCell(component, JBScrollPane(component))

    fun label(text: String): Cell<JLabel> = addCell(JLabel(text))

    /** HTML text, wrapped at about 70 characters. */
    fun text(text: String): Cell<JEditorPane> {
        val pane = JEditorPane("text/html", "<html><body>$text</body></html>").apply {
            isEditable = false
            isOpaque = false
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            font = UIManager.getFont("Label.font")
            setSize(70 * getFontMetrics(font).charWidth('0'), Short.MAX_VALUE.toInt())
            preferredSize = java.awt.Dimension(width, preferredSize.height)
        }
        return addCell(pane)
    }

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        addCell(JButton(text).apply { addActionListener { actionListener(it) } })

    fun checkBox(text: String): Cell<JBCheckBox> = addCell(JBCheckBox(text))

    fun textField(): Cell<JBTextField> = addCell(JBTextField())

    fun textArea(): Cell<JBTextArea> = JBTextArea().let { addCell(it, JBScrollPane(it)) }

    fun <T> comboBox(model: ComboBoxModel<T>): Cell<ComboBox<T>> = addCell(ComboBox(model))

    fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>> = comboBox(CollectionComboBoxModel(items.toList()))

    /** A help icon whose tooltip is the description. */
    fun contextHelp(description: String, title: String? = null): Cell<JLabel> =
        addCell(JLabel(AllIcons.General.ContextHelp).apply {
            toolTipText = "<html>" + (title?.let { "<b>$it</b><br>" } ?: "") + description + "</html>"
        })

    fun panel(init: Panel.() -> Unit): Panel {
        val box = JPanel(GridBagLayout()).apply { isOpaque = false }
        addCell(box)
        return Panel(parentPanel.dialogPanel, box, this).apply(init)
    }

    fun enabledIf(predicate: ComponentPredicate): Row = apply { enabledFrom(predicate) }

    fun enabledIf(property: ObservableProperty<Boolean>): Row = apply { enabledFrom(property) }

    fun visibleIf(predicate: ComponentPredicate): Row = apply { visibleFrom(predicate, ::showVisible) }

    fun visibleIf(property: ObservableProperty<Boolean>): Row = apply { visibleFrom(property, ::showVisible) }

    private fun showVisible(visible: Boolean) {
        rowPanel.isVisible = visible
        rowLabel?.isVisible = visible
    }

    override fun showEnabled(enabled: Boolean) {
        rowLabel?.isEnabled = enabled
    }
}

/** One component of a row, with its optional label (left) and comment (below). */
class Cell<out T : JComponent> internal constructor(
    private val row: Row,
    val component: T,
    private val view: JComponent,
    column: Int,
) : DslNode(row) {
    /** Never squeezed below its preferred size, so a row that gets short of room does not shrink its fields. */
    internal val slot: JPanel = object : JPanel(BorderLayout()) {
        override fun getMinimumSize() = preferredSize
    }.apply { isOpaque = false; add(view, BorderLayout.CENTER) }
    internal val constraints = GridBagConstraints(column, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, Insets(2, 0, 2, 6), 0, 0)
    private var labelComponent: JLabel? = null
    private var commentComponent: JLabel? = null

    init {
        if (!isEffectivelyEnabled()) showEnabled(false)
    }

    internal val dialogPanel: DialogPanel get() = row.parentPanel.dialogPanel

    fun label(label: String): Cell<T> = apply {
        labelComponent = JLabel(label).also {
            it.labelFor = component
            it.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
            it.isEnabled = component.isEnabled
            slot.add(it, BorderLayout.WEST)
        }
    }

    fun comment(comment: String): Cell<T> = apply {
        commentComponent = JLabel(comment).also {
            it.font = it.font.deriveFont(it.font.size2D - 1)
            it.foreground = UIManager.getColor("Label.disabledForeground")
            slot.add(it, BorderLayout.SOUTH)
        }
    }

    /** A check of the component's value, made by DialogPanel.validateAll() and as the value changes. */
    fun validationInfo(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        dialogPanel.addValidation(component) { ValidationInfoBuilder(component).validation(component) }
    }

    fun validationOnInput(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = validationInfo(validation)

    fun onChanged(listener: (T) -> Unit): Cell<T> = apply { whenChanged(component) { listener(component) } }

    fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { enabledFrom(predicate) }

    fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = apply { enabledFrom(property) }

    fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { visibleFrom(predicate, ::visible) }

    fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> = apply { visibleFrom(property, ::visible) }

    fun visible(isVisible: Boolean): Cell<T> = apply { slot.isVisible = isVisible }

    fun enabled(isEnabled: Boolean): Cell<T> = apply { setSelfEnabled(isEnabled) }

    fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

    fun align(align: Align): Cell<T> = apply {
        when (align) {
            Align.FILL -> constraints.fill = GridBagConstraints.BOTH
            AlignX.RIGHT -> {
                constraints.anchor = GridBagConstraints.EAST
                constraints.weightx = 1.0
            }
        }
        row.layoutChanged(this)
    }

    fun resizableColumn(): Cell<T> = apply {
        constraints.weightx = 1.0
        if (constraints.fill == GridBagConstraints.NONE) constraints.fill = GridBagConstraints.HORIZONTAL
        row.layoutChanged(this)
    }

    override fun showEnabled(enabled: Boolean) {
        component.isEnabled = enabled
        view.isEnabled = enabled
        labelComponent?.isEnabled = enabled
        commentComponent?.isEnabled = enabled
    }
}
