// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** A value that tells its listeners after each change. */
interface ObservableProperty<T> {
    fun get(): T

    fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
    fun set(value: T)
}

interface GraphProperty<T> : ObservableMutableProperty<T>

/** A thread-safe property; every set() calls the listeners with the new value, in the caller's thread. */
open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
    private val value = AtomicReference(initial)
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    override fun get(): T = value.get()

    override fun set(value: T) {
        this.value.set(value)
        listeners.forEach { it(value) }
    }

    override fun afterChange(listener: (T) -> Unit) {
        listeners += listener
    }
}

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial)

/** Makes properties; the stand-in keeps no dependencies between them. */
class PropertyGraph {
    fun <T> property(initial: T): GraphProperty<T> = GraphPropertyImpl(initial)

    private class GraphPropertyImpl<T>(initial: T) : AtomicProperty<T>(initial), GraphProperty<T>
}
