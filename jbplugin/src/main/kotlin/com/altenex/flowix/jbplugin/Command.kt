package com.altenex.flowix.jbplugin

/**
 * Management commands and the byte that names each on the server's management port (its ManageCommand).
 */
enum class Command(val value: Byte) {
    QUIT('Q'.code.toByte()),
    LOG('L'.code.toByte()),
    LOG_STOP('l'.code.toByte()),
    GENERATE_DATA('G'.code.toByte()),
    SEND_WORKSPACE_INFO('W'.code.toByte()),
}
