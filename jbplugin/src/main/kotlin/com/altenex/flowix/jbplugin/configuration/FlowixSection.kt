package com.altenex.flowix.jbplugin.configuration

/**
 * The flowix section of flowix.yaml; maxHeapSize is in megabytes, null when not set.
 */
data class FlowixSection(
    val localPort: Int,
    val managePort: Int,
    val autonomousMode: Boolean,
    val forceExit: Boolean,
    val maxHeapSize: Int?,
    val logLevel: String,
    val tracing: TracingConfig,
    val debug: Boolean,
)
