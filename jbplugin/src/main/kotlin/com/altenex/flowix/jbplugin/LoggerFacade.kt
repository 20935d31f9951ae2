package com.altenex.flowix.jbplugin

/**
 * The logging calls the plugin makes, so a class can log through the IDE or, outside it, to stdout.
 */
interface LoggerFacade {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String?)
    fun error(message: String?)
}
