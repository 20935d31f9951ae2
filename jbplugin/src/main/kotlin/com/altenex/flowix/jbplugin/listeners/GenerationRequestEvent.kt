/*
 * Listener type for messages carrying a DataGenRequest paired with a list of PGType values;
 * implementable as a lambda.
 */
package com.altenex.flowix.jbplugin.listeners

import com.altenex.flowix.jbplugin.data.DataGenRequest
import com.altenex.flowix.jbplugin.internal.PGType

fun interface GenerationRequestEvent: MessageEvent<Pair<DataGenRequest, List<PGType>>>
