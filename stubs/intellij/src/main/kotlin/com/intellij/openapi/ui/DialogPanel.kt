// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.LayoutManager
import java.awt.event.ItemEvent
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.Border
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * The panel that panel {} builds. It holds the bindings of its components (apply(), isModified()) and their
 * validations: validateAll() checks every enabled, visible component; after registerValidators() a component is
 * also checked as its value changes. A component with an error gets a red border.
 */
class DialogPanel(layout: LayoutManager? = BorderLayout()) : JPanel(layout) {
    private val validations = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()
    private val applyCallbacks = mutableListOf<() -> Unit>()
    private val modifiedCallbacks = mutableListOf<() -> Boolean>()
    private val errors = LinkedHashMap<JComponent, ValidationInfo>()
    private val originalBorders = HashMap<JComponent, Border?>()
    private var validateOnInput = false
    private var validityCallback: ((Map<JComponent, ValidationInfo>) -> Unit)? = null

    internal fun onApply(callback: () -> Unit) {
        applyCallbacks += callback
    }

    internal fun onIsModified(callback: () -> Boolean) {
        modifiedCallbacks += callback
    }

    internal fun addValidation(component: JComponent, validation: () -> ValidationInfo?) {
        validations.getOrPut(component) {
            whenChanged(component) { if (validateOnInput) check(component).also { validityCallback?.invoke(errors.toMap()) } }
            mutableListOf()
        } += validation
    }

    /** Checks components as their values change until [parentDisposable] is disposed, telling [validityCallback]. */
    fun registerValidators(parentDisposable: Disposable, validityCallback: ((Map<JComponent, ValidationInfo>) -> Unit)? = null) {
        validateOnInput = true
        if (validityCallback != null) this.validityCallback = validityCallback
        Disposer.register(parentDisposable, Disposable { validateOnInput = false })
    }

    fun validateAll(): List<ValidationInfo> {
        val result = validations.keys.mapNotNull { check(it) }
        validityCallback?.invoke(errors.toMap())
        return result
    }

    fun isModified(): Boolean = modifiedCallbacks.any { it() }

    /** Writes the components' values to their bindings. */
    fun apply() {
        applyCallbacks.forEach { it() }
    }

    private fun check(component: JComponent): ValidationInfo? {
        val info = if (isActive(component)) validations[component]!!.firstNotNullOfOrNull { it() } else null
        if (info == null) {
            if (errors.remove(component) != null) component.border = originalBorders.remove(component)
        } else {
            if (errors.put(component, info) == null) originalBorders[component] = component.border
            val color = if (info.warning) Color.ORANGE else Color.RED
            component.border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color), originalBorders[component])
        }
        return info
    }

    private fun isActive(component: JComponent): Boolean {
        if (!component.isEnabled) return false
        var c: Component? = component
        while (c != null && c !== this) {
            if (!c.isVisible) return false
            c = c.parent
        }
        return true
    }
}

/** Calls [action] after each change of the component's value (text, checked state, an item becoming selected). */
internal fun whenChanged(component: JComponent, action: () -> Unit) {
    when (component) {
        is JTextComponent -> component.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = action()
            override fun removeUpdate(e: DocumentEvent) = action()
            override fun changedUpdate(e: DocumentEvent) = action()
        })
        is JComboBox<*> -> component.addItemListener { if (it.stateChange == ItemEvent.SELECTED) action() }
        is AbstractButton -> component.addItemListener { action() }
    }
}
