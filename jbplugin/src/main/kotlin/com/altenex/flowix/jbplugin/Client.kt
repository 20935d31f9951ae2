/*
 * Keeps one socket connection to a server and turns its newline-delimited messages into project
 * message-bus events. connect blocks the caller while it retries, then starts read on the IO
 * dispatcher. read parses each line's first character as a type and posts the dispatch to the IDE
 * event thread. close and the end of read both release the shared connection, reader and writer
 * fields through closeResources. The disposed flag stops both the retry loop and the read loop.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.data.Query
import com.altenex.flowix.jbplugin.listeners.Topics
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ConnectException
import java.net.Socket

class Client(private val address: String, private val coroutineScope: CoroutineScope) {

    companion object {
        private const val RETRY_DELAY = 500L
        private const val MAX_RETRIES = 10
    }

    /**
     * Without a running IDE application, logging falls back to SoutLogger.
     */
    private val log: LoggerFacade = if (ApplicationManager.getApplication() != null)
        IJLogger(Client::class.java) else SoutLogger(Client::class.java)

    private var connection: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: OutputStream? = null

    private var readJob: Job? = null

    @Volatile
    private var disposed = false

    val ready: Boolean get() = connection != null && reader != null && writer != null

    /**
     * The caller blocks for at most 10 attempts with 500 ms sleeps between them. Only
     * ConnectException is retried, and any other exception thrown by Socket propagates to the
     * caller.
     */
    fun connect(port: Int): Boolean {
        var retries = 0
        while (retries < MAX_RETRIES && !disposed) {
            try {
                connection = Socket(address, port)
                val connection = connection!!
                reader = BufferedReader(InputStreamReader(connection.getInputStream()))
                writer = connection.getOutputStream()
                log.info("Connected to server at $address on port $port")
                readJob = coroutineScope.launch(Dispatchers.IO) {
                    read()
                }
                return true
            } catch (e: ConnectException) {
                retries++
                Thread.sleep(RETRY_DELAY)
                // If close ran during the sleep, the retry message is not logged and the loop
                // exits.
                if (!disposed) {
                    log.info("Retrying connection to $address:$port after $retries retries")
                }
            }
        }
        if (!disposed) {
            log.error("Could not connect to server after $retries retries")
        }
        return false
    }

    fun write(message: ByteArray) {
        writer?.write(message)
    }

    private fun read() {
        try {
            while (!disposed) {
                // readLine returns null at end of stream, and the reader is null once resources
                // are closed; either case ends the loop.
                val message = reader?.readLine() ?: break
                if (message.isEmpty()) {
                    log.debug("Received empty server message")
                    continue
                }

                // First character is the message type, the rest is the body
                val type = message[0]
                // For the line "Nhello", type is 'N' and rawBody is "hello".
                val rawBody = message.substring(1)
                // ModalityState.any() lets the dispatch run even while a modal dialog is open.
                // Events are dropped when ProjectContext.project is null.
                ApplicationManager.getApplication().invokeLater({
                    when (type) {
                        'E' -> ProjectContext.project?.run { submitEvent(Topics.CORRUPTION_NOTICE_EVENT, rawBody) }
                        'L' -> ProjectContext.project?.run { submitEvent(Topics.UPDATE_LOADED_LIST_EVENT, rawBody) }
                        'N' -> ProjectContext.project?.run { submitEvent(Topics.SERVER_NOTIFICATION_EVENT, rawBody) }
                        'Q' -> ProjectContext.project?.run { submitEvent(Topics.SERVER_QUIT_EVENT, rawBody) }
                        'S' -> {
                            // A body that fails to parse as JSON throws inside this runnable on
                            // the event thread, not in the read loop.
                            val query = jacksonObjectMapper().readValue<Query>(rawBody)
                            log.debug("query: $query")
                            ProjectContext.project?.run {
                                submitEvent(Topics.QUERY_EVENT, query)
                            }
                        }
                        else -> log.error("The client does not support message $type")
                    }
                }, ModalityState.any())
                log.debug("Received server message with type: $type and body: $rawBody")
            }
        } catch (e: IOException) {
            // A broken connection ends the read loop
        } finally {
            // Runs on end of stream, an IOException or disposal, so the fields are cleared and
            // ready turns false.
            closeResources()
        }
    }

    fun close() {
        // disposed is set before cancelling, so a connect retry loop or read loop on another
        // thread stops at its next check.
        disposed = true
        readJob?.cancel()
        readJob = null
        closeResources()
    }

    /**
     * Synchronized because the read thread's finally and a close call can race here. Each close is
     * wrapped in runCatching, so a second call is harmless.
     */
    @Synchronized
    private fun closeResources() {
        runCatching { connection?.close() }
        runCatching { reader?.close() }
        runCatching { writer?.close() }
        connection = null
        reader = null
        writer = null
    }
}
