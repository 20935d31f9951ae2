/*
 * Maps each condition's UUID to its condition text.
 */
package com.altenex.flowix.jbplugin.data

import java.util.UUID

data class ModelsContext(val conditions: Map<UUID, String>)
