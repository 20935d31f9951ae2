/*
 * Serves a three-byte file from a local HTTP server and checks that NetworkServerInstaller, given
 * the server's base address, saves exactly those bytes under the given name in the target folder.
 */
package com.altenex.flowix.jbplugin.configuration

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals

class NetworkServerInstallerTest {
    @Test
    fun `downloads the server jar from the configured address into the flowix folder`(@TempDir dir: Path) {
        val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        http.createContext("/server.jar") { exchange ->
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        http.start()
        try {
            NetworkServerInstaller("http://localhost:${http.address.port}/").install(dir.toString(), "server.jar")
        } finally {
            http.stop(0)
        }
        assertEquals(listOf<Byte>(1, 2, 3), Files.readAllBytes(dir.resolve("server.jar")).toList())
    }
}
