/*
 * Sends management commands to a server on localhost at the configured manage port, and publishes
 * connection events on the project's message bus. Each send checks the client's ready flag and
 * throws IllegalStateException when it is false, so commands only go out on a ready connection.
 * Each message is a five-byte header, a command code followed by the payload length, and commands
 * that carry data follow it with the UTF-8 payload. Payloads are JSON produced by Jackson. The
 * client is closed when the service is disposed.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.Client
import com.altenex.flowix.jbplugin.Command
import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.data.WorkspaceInfo
import com.altenex.flowix.jbplugin.internal.int4
import com.altenex.flowix.jbplugin.listeners.Topics
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
class ManagerService(private val project: Project, coroutineScope: CoroutineScope) : Disposable {

    private val configService = project.service<ConfigService>()
    private var client: Client
    private val log: LoggerFacade

    init {
        client = Client("localhost", coroutineScope)
        // The stdout logger is used when no IntelliJ application instance exists.
        log = if (ApplicationManager.getApplication() != null) IJLogger(ManagerService::class.java)
        else SoutLogger(ManagerService::class.java)
    }

    fun connect(): Boolean {
        val res =  client.connect(configService.managePort)
        // APP_CONNECTED is published only when connect returned true.
        if (res) project.submitEvent(Topics.APP_CONNECTED)
        return res
    }

    fun enableLog() {
        sendSimpleCommand(Command.LOG)
    }

    fun disableLog() {
        sendSimpleCommand(Command.LOG_STOP)
    }

    fun stopServer() {
        // The disconnect event is published before QUIT is sent, so listeners are told even if the
        // send then throws because the client is not ready.
        project.submitEvent(Topics.APP_DISCONNECTED)
        sendSimpleCommand(Command.QUIT)
    }

    fun generateData(metadataPath: String) {
        // Jackson writes the path as a quoted JSON string literal, escaping characters such as
        // backslashes.
        sendPayloadCommand(Command.GENERATE_DATA, ObjectMapper().writeValueAsString(metadataPath))
    }

    fun sendWorkspaceInfo(workspaceInfo: WorkspaceInfo) {
        sendPayloadCommand(Command.SEND_WORKSPACE_INFO, ObjectMapper().writeValueAsString(workspaceInfo))
    }

    private fun sendSimpleCommand(command: Command) {
        check(client.ready) { "Management connection not ready" }
        log.debug("Sending management message from client: cmd=$command")

        // Header: command code followed by a 4-byte payload length
        val prefix = ByteArray(5)
        // Only the code byte is set, so the four length bytes stay zero and the header announces
        // an empty payload.
        prefix[0] = command.value.toByte()
        client.write(prefix)
    }

    private fun sendPayloadCommand(command: Command, payload: String) {
        check(client.ready) { "Management connection not ready" }
        log.debug("Sending management message from client: cmd=$command, data=$payload")

        val data = toBytesOrError(payload)
        val prefix = ByteArray(5)
        prefix[0] = command.value.toByte()
        // The payload's byte count goes into the four bytes after the code, and the data is
        // written right after the header.
        prefix.int4(1, data.size)

        client.write(prefix)
        client.write(data)
    }

    /**
     * The payload is checked for null before encoding, which throws IllegalStateException with
     * this message.
     */
    private fun toBytesOrError(s: String?): ByteArray {
        checkNotNull(s) { "data can't be null for this message" }
        return s.encodeToByteArray()
    }

    override fun dispose() {
        client.close()
    }

}
