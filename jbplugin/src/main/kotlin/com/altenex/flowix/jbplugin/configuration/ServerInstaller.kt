package com.altenex.flowix.jbplugin.configuration

/**
 * Puts the server jar named serverArtifactName into the configPath folder (.flowix), where the server is started.
 */
interface ServerInstaller {
    fun install(configPath: String, serverArtifactName: String)
}
