package com.altenex.flowix.jbplugin.listeners

/**
 * Listener of a topic whose events carry a text, such as a server message body.
 */
fun interface StringMessageEvent : MessageEvent<String>
