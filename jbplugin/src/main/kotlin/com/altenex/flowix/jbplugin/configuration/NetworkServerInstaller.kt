package com.altenex.flowix.jbplugin.configuration

import com.altenex.flowix.jbplugin.notifyError
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * Downloads the server jar over HTTP from "<address>/<jar name>" into .flowix. The address comes from the
 * environment variable FX_INSTALLER_URL, by default this machine's port 8080.
 */
class NetworkServerInstaller(
    private val address: String = System.getenv("FX_INSTALLER_URL") ?: DEFAULT_ADDRESS,
) : ServerInstaller {
    override fun install(configPath: String, serverArtifactName: String) {
        val target = Paths.get(configPath, serverArtifactName)
        // The jar is written beside the target first, so a failed download leaves any older jar in place.
        val download = Paths.get(configPath, "$serverArtifactName.download")
        val request = HttpRequest.newBuilder(URI.create("${address.trimEnd('/')}/$serverArtifactName")).build()
        runCatching {
            val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofFile(download))
            check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
            Files.move(download, target, StandardCopyOption.REPLACE_EXISTING)
        }.onFailure {
            Files.deleteIfExists(download)
            notifyError("Unable to download the server from ${request.uri()}: ${it.message}")
        }
    }

    companion object {
        const val DEFAULT_ADDRESS = "http://localhost:8080"
    }
}
