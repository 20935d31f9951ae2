// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.whenChanged
import java.awt.Dimension
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/**
 * Bindings: the component shows the value at once; DialogPanel.apply() writes the component's value back, and
 * DialogPanel.isModified() tells whether they differ. Bindings to an observable property follow it both ways live.
 */
private fun <T : JComponent, V> Cell<T>.bind(
    componentGet: (T) -> V,
    componentSet: (T, V) -> Unit,
    getter: () -> V,
    setter: (V) -> Unit,
): Cell<T> {
    componentSet(component, getter())
    dialogPanel.onApply { setter(componentGet(component)) }
    dialogPanel.onIsModified { componentGet(component) != getter() }
    return this
}

private fun <T : JTextComponent, V> Cell<T>.bindLive(
    property: ObservableMutableProperty<V>,
    toText: (V) -> String,
    fromText: (String) -> V?,
): Cell<T> {
    var updating = false
    component.text = toText(property.get())
    property.afterChange { value ->
        val text = toText(value)
        if (component.text != text) {
            updating = true
            try {
                component.text = text
            } finally {
                updating = false
            }
        }
    }
    whenChanged(component) {
        if (!updating) fromText(component.text)?.let { if (it != property.get()) property.set(it) }
    }
    return this
}

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
    bind({ it.text }, { c, v -> c.text = v }, getter, setter)

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop::get, prop::set)

fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> =
    bindLive(property, { it }, { it })

/** Text that is not a whole number is not written back, and fails validation. */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> {
    validationInfo { if (it.text.trim().toIntOrNull() == null) error("Please enter a number") else null }
    return bind({ it.text.trim().toIntOrNull() ?: prop.get() }, { c, v -> c.text = v.toString() }, prop::get, prop::set)
}

fun <T : JTextComponent> Cell<T>.bindIntText(property: ObservableMutableProperty<Int>): Cell<T> =
    bindLive(property, { it.toString() }, { it.trim().toIntOrNull() })

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
    bind({ it.isSelected }, { c, v -> c.isSelected = v }, getter, setter)

fun <T : AbstractButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> =
    bindSelected(prop::get, prop::set)

@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
    bind({ it.selectedItem as T? }, { c, v -> c.selectedItem = v }, getter, setter)

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop::get, prop::set)

fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent { this.columns = columns }

@JvmName("textAreaColumns")
fun <T : JTextArea> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent { this.columns = columns }

fun <T : JTextArea> Cell<T>.rows(rows: Int): Cell<T> = applyToComponent { this.rows = rows }

/** A combo box as wide as that many characters. */
@JvmName("comboBoxColumns")
fun <T : JComboBox<*>> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent {
    val width = columns * getFontMetrics(font).charWidth('m') + insets.left + insets.right
    preferredSize = Dimension(width, preferredSize.height)
}
