// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** The application service of type T, created on first use. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** The service of type T of this project or application, created on first use. */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
