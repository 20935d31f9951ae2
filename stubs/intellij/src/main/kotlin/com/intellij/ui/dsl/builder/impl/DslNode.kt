// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui.dsl.builder.impl

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.layout.ComponentPredicate

/**
 * A panel, row or cell of the UI DSL. It is enabled when its own condition and all its parents' are; a change
 * is passed down to its children.
 */
abstract class DslNode internal constructor(private val parentNode: DslNode?) {
    private val childNodes = mutableListOf<DslNode>()
    private var selfEnabled = true

    init {
        parentNode?.childNodes?.add(this)
    }

    internal fun isEffectivelyEnabled(): Boolean = selfEnabled && (parentNode?.isEffectivelyEnabled() ?: true)

    internal fun setSelfEnabled(enabled: Boolean) {
        selfEnabled = enabled
        refreshEnabled()
    }

    private fun refreshEnabled() {
        showEnabled(isEffectivelyEnabled())
        childNodes.forEach { it.refreshEnabled() }
    }

    /** Shows the enabled state on this node's own components. */
    internal abstract fun showEnabled(enabled: Boolean)

    internal fun enabledFrom(predicate: ComponentPredicate) {
        setSelfEnabled(predicate())
        predicate.addListener { setSelfEnabled(it) }
    }

    internal fun enabledFrom(property: ObservableProperty<Boolean>) {
        setSelfEnabled(property.get())
        property.afterChange { setSelfEnabled(it) }
    }
}

internal fun visibleFrom(predicate: ComponentPredicate, show: (Boolean) -> Unit) {
    show(predicate())
    predicate.addListener(show)
}

internal fun visibleFrom(property: ObservableProperty<Boolean>, show: (Boolean) -> Unit) {
    show(property.get())
    property.afterChange(show)
}
