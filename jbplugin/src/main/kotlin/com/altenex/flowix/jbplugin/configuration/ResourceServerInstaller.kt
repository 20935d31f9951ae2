package com.altenex.flowix.jbplugin.configuration

import com.altenex.flowix.jbplugin.notifyError
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * Copies the server jar bundled in the plugin's resources into .flowix, replacing an older copy.
 */
class ResourceServerInstaller : ServerInstaller {
    override fun install(configPath: String, serverArtifactName: String) {
        val jar = ResourceServerInstaller::class.java.classLoader.getResourceAsStream(serverArtifactName)
        if (jar == null) {
            notifyError("Server file $serverArtifactName is not bundled with the plugin")
            return
        }
        jar.use { Files.copy(it, Paths.get(configPath, serverArtifactName), StandardCopyOption.REPLACE_EXISTING) }
    }
}
