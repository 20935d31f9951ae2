// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

/** One list cell being rendered: its value, and the icon and texts the renderer gives it. */
class LcrRow<T> internal constructor(val list: JList<out T>, val value: T, val index: Int, val selected: Boolean) {
    internal var iconValue: Icon? = null
    internal val texts = mutableListOf<String>()

    fun icon(icon: Icon) {
        iconValue = icon
    }

    fun text(text: String) {
        texts += text
    }
}

/** A renderer that shows each value as an icon and its texts, as [init] sets them. */
fun <T> listCellRenderer(init: LcrRow<T>.() -> Unit): ListCellRenderer<T> {
    val label = DefaultListCellRenderer()
    return ListCellRenderer { list, value, index, selected, hasFocus ->
        val row = LcrRow(list, value, index, selected).apply(init)
        label.getListCellRendererComponent(list, row.texts.joinToString(" "), index, selected, hasFocus)
        label.icon = row.iconValue
        label
    }
}
