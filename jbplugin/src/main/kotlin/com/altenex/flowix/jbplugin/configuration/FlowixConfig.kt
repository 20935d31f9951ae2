/*
 * Groups a schema version with database and flowix settings as one immutable value.
 */
package com.altenex.flowix.jbplugin.configuration

data class FlowixConfig(val schemaVersion: Int, val database: DatabaseConfig, val flowix: FlowixSection)
