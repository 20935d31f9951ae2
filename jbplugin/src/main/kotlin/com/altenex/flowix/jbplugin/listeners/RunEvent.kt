package com.altenex.flowix.jbplugin.listeners

/**
 * Listener of a topic without a payload.
 */
fun interface RunEvent {
    fun run()
}
