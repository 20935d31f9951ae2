@file:JvmName("AppExceptionHandlerKt")

package com.altenex.flowix.jbplugin

import java.util.Collections
import java.util.IdentityHashMap

private const val FLOWIX_PACKAGE_PREFIX = "com.altenex.flowix.jbplugin."

/**
 * Breadth-first walk over the cause and suppressed exceptions. The identity set makes cyclic
 * chains end instead of looping forever.
 */
fun Throwable.isFlowixException(): Boolean {
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    val queue = ArrayDeque<Throwable>().apply { add(this@isFlowixException) }

    while (queue.isNotEmpty()) {
        val current = queue.removeFirst()
        if (!seen.add(current)) continue

        if (current.stackTrace.any { it.className.startsWith(FLOWIX_PACKAGE_PREFIX) }) {
            return true
        }

        current.cause?.let(queue::addLast)
        current.suppressed.forEach(queue::addLast)
    }

    return false
}
