package com.altenex.flowix.jbplugin.listeners

/**
 * Listener of a topic whose events carry a message.
 */
fun interface MessageEvent<T> {
    fun send(message: T)
}
