/*
 * Listener type for messages whose payload is a UUID; as a fun interface it can be implemented by
 * a lambda.
 */
package com.altenex.flowix.jbplugin.listeners

import java.util.UUID

fun interface MockIdEvent: MessageEvent<UUID>
