// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A state whose `property`/`string` delegates keep their values by property name, so the host can store them. */
abstract class BaseState {
    private val values = LinkedHashMap<String, Any?>()

    protected fun property(defaultValue: Int): PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, Int>> =
        stored(defaultValue)

    protected fun property(defaultValue: Boolean): PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, Boolean>> =
        stored(defaultValue)

    protected fun string(defaultValue: String? = null): PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, String?>> =
        stored(defaultValue)

    private fun <T> stored(defaultValue: T) = PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, T>> { _, prop ->
        values[prop.name] = defaultValue
        object : ReadWriteProperty<BaseState, T> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: BaseState, property: KProperty<*>): T = values[property.name] as T

            override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
                values[property.name] = value
            }
        }
    }

    /** The values by property name, as the host stores them. */
    fun getStoredValues(): Map<String, Any?> = LinkedHashMap(values)

    /** Sets a stored value from its text, converted to the type of the property's default. */
    fun setStoredValue(name: String, text: String) {
        if (!values.containsKey(name)) return
        values[name] = when (values[name]) {
            is Int -> text.toIntOrNull() ?: return
            is Boolean -> text.toBoolean()
            else -> text
        }
    }
}
