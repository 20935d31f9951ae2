package com.altenex.flowix.jbplugin

/**
 * Prints each message to stdout as "LEVEL ClassName: message"; used when no IDE application runs.
 */
class SoutLogger(clazz: Class<*>) : LoggerFacade {
    private val name = clazz.simpleName

    override fun debug(message: String) = println("DEBUG $name: $message")

    override fun info(message: String) = println("INFO $name: $message")

    override fun warn(message: String?) = println("WARN $name: $message")

    override fun error(message: String?) = println("ERROR $name: $message")
}
