package com.altenex.flowix.jbplugin.configuration

/**
 * The PostgreSQL the server forwards to.
 */
data class DatabaseConfig(val host: String, val port: Int)
