/*
 * Checks that the IDE error reporter sends plugin exceptions to Sentry and ignores others, by
 * catching what Sentry actually sends. sentryEnvelopes starts a local HTTP server, points the
 * reporter's DSN system property at it, runs the test body, flushes Sentry and returns every
 * request body received as text. handler() builds an AppExceptionHandler with a hand-made plugin
 * descriptor, and the callback passed to each submit collects the returned statuses. Exceptions
 * from plugin code come from calling exportStatistic into a folder that does not exist, while the
 * outside exception gets a stack trace with a single foreign frame.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.services.exportStatistic
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.extensions.PluginDescriptor
import com.sun.net.httpserver.HttpServer
import io.sentry.Sentry
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import javax.swing.JPanel
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppExceptionHandlerTest {
    @Test
    fun `a plugin exception goes to Sentry with flowix yaml and the user's message, an outside one is not reported`(@TempDir dir: Path) {
        // The whole project lifetime runs inside the capture, so the final flush still waits for
        // sends the handler queued asynchronously.
        val envelopes = sentryEnvelopes {
            Files.createDirectories(dir.resolve(".flowix"))
            // flowix.yaml has to exist before the project opens, so that the handler can find it
            // and attach it.
            FLOWIX_DEFAULT_CONFIG.writeTo(dir.resolve(".flowix/flowix.yaml").toFile())
            PluginFixture.withProject(dir) { project ->
                val handler = handler()
                // The handler finds the project through the DataManager of the parent component,
                // so this panel answers the PROJECT key with the test project.
                val parent = JPanel().also {
                    DataManager.registerDataProvider(it) { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
                }
                val answers = mutableListOf<SubmittedReportInfo.SubmissionStatus>()

                val outside = IllegalStateException("outside").apply {
                    // Only a frame from another package is left, so nothing points at plugin code:
                    // submit returns false and never calls the callback.
                    stackTrace = arrayOf(StackTraceElement("org.other.Library", "run", "Library.java", 1))
                }
                assertFalse(handler.submit(arrayOf(IdeaLoggingEvent("outside", outside)), "no", parent) { answers.add(it.status) })

                // Exporting into a missing folder fails with NoSuchFileException thrown from
                // plugin code; the !! makes the test fail if the export somehow succeeds.
                val inside = runCatching { exportStatistic(emptyList(), dir.resolve("missing/statistics.csv")) }.exceptionOrNull()!!
                assertTrue(handler.submit(arrayOf(IdeaLoggingEvent("inside", inside)), "I exported the statistics", parent) { answers.add(it.status) })
                // Exactly one status: the outside event added nothing to answers.
                assertEquals(listOf(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE), answers)
            }
        }
        val envelope = envelopes.single()
        // One envelope in total, holding the plugin's exception type and not the outside one's, so
        // the rejected event never reached Sentry.
        assertTrue("NoSuchFileException" in envelope && "IllegalStateException" !in envelope, envelope)
        // Attachments show up as filename entries in the envelope, and managePort: 7777 is a line
        // of the default config, so the file's content is attached and not just its name.
        assertTrue("\"filename\":\"flowix.yaml\"" in envelope && "managePort: 7777" in envelope)
        // The text the user typed travels as a separate attachment.
        assertTrue("\"filename\":\"userMessage.txt\"" in envelope && "I exported the statistics" in envelope)
    }

    @Test
    fun `a report from a project without flowix yaml, or with no project at hand, is still sent and acknowledged`(@TempDir dir: Path) {
        // answers sits outside the capture so that it can still be checked after the server has
        // stopped.
        val answers = mutableListOf<SubmittedReportInfo.SubmissionStatus>()
        val envelopes = sentryEnvelopes {
            // No flowix.yaml is written here, so the project folder is empty.
            PluginFixture.withProject(dir) { project ->
                val inside = { runCatching { exportStatistic(emptyList(), dir.resolve("missing/statistics.csv")) }.exceptionOrNull()!! }
                val parent = JPanel().also {
                    DataManager.registerDataProvider(it) { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
                }
                // A null description, and a parent whose project has no flowix.yaml.
                assertTrue(handler().submit(arrayOf(IdeaLoggingEvent("inside", inside())), null, parent) { answers.add(it.status) })
                // A bare JPanel has no data provider, so the handler gets no project at all.
                assertTrue(handler().submit(arrayOf(IdeaLoggingEvent("inside", inside())), null, JPanel()) { answers.add(it.status) })
            }
        }
        // Both reports are acknowledged as new issues even without a config or a project.
        assertEquals(List(2) { SubmittedReportInfo.SubmissionStatus.NEW_ISSUE }, answers)
        // Both envelopes arrive, and neither carries a flowix.yaml attachment.
        assertEquals(2, envelopes.count { "NoSuchFileException" in it && "flowix.yaml" !in it })
    }

    /**
     * The platform normally supplies pluginDescriptor to an error handler, so the test sets a
     * minimal one itself.
     */
    private fun handler() = AppExceptionHandler().apply {
        pluginDescriptor = object : PluginDescriptor {
            override fun getPluginId() = "com.altenex.flowix.jbplugin"
            override fun getName() = "Flowix SQL"
            override fun getVersion() = "1.0.0-test"
        }
    }

    /** The envelopes that a local Sentry receives while [block] runs with the plugin's reports pointed at it. */
    private fun sentryEnvelopes(block: () -> Unit): List<String> {
        val envelopes = mutableListOf<String>()
        // Port 0 lets the OS choose a free port; the actual one is read back when the DSN is
        // built.
        val sentry = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        sentry.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            // Sentry may gzip the envelope, so the body is inflated before it is kept as text.
            val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
            // Requests are handled on the server's own threads, so the shared list is only touched
            // under its lock.
            synchronized(envelopes) { envelopes.add(String(if (gzip) GZIPInputStream(body.inputStream()).readBytes() else body)) }
            // A length of -1 means the reply has no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        sentry.start()
        // The reporter reads its DSN from this system property, so its events go to the local
        // server with project id 1.
        System.setProperty("flowix.sentry.dsn", "http://key@localhost:${sentry.address.port}/1")
        try {
            block()
            // Sends happen in the background, so the flush waits up to 5 s for queued events
            // before the server shuts down.
            Sentry.flush(5_000)
        } finally {
            // The property is cleared even if the body throws, so later tests do not report to a
            // stopped port.
            System.clearProperty("flowix.sentry.dsn")
            sentry.stop(0)
        }
        // The snapshot is taken under the same lock the handler threads use.
        return synchronized(envelopes) { envelopes.toList() }
    }
}
