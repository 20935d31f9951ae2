/*
 * Listener type for messages whose payload is a Query; implementable as a lambda.
 */
package com.altenex.flowix.jbplugin.listeners

import com.altenex.flowix.jbplugin.data.Query

fun interface QueryEvent: MessageEvent<Query>
