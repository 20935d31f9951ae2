package com.altenex.flowix.jbplugin.data

/**
 * The IDE workspace, sent once to the server (management command W) as JSON with the property names of the
 * server's stats.WorkspaceInfo.
 */
data class WorkspaceInfo(
    val id: Int,
    val ide: String,
    val ideVer: String,
    val os: String,
    val osVer: String,
    val javaVer: String,
    val javaRuntime: String,
    val locale: String,
    val zoneId: String,
    val pluginVer: String,
)
