// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.components

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
    private var state: T = initialState

    final override fun getState(): T = state

    override fun loadState(state: T) {
        this.state = state
    }
}
