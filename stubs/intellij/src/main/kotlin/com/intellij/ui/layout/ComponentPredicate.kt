// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.layout

import javax.swing.JComboBox

/** A condition over components that tells its listeners when it may have changed. */
abstract class ComponentPredicate : () -> Boolean {
    abstract fun addListener(listener: (Boolean) -> Unit)
}

/** True while the combo box's selected item matches the predicate. */
fun <T> JComboBox<T>.selectedValueMatches(predicate: (T?) -> Boolean): ComponentPredicate =
    object : ComponentPredicate() {
        @Suppress("UNCHECKED_CAST")
        override fun invoke(): Boolean = predicate(selectedItem as T?)

        override fun addListener(listener: (Boolean) -> Unit) {
            addActionListener { listener(invoke()) }
        }
    }
