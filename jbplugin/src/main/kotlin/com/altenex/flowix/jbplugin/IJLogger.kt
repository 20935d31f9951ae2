/*
 * Implements LoggerFacade on top of the IDE's Logger, so each level call goes unchanged to that
 * logger.
 */
package com.altenex.flowix.jbplugin

import com.intellij.openapi.diagnostic.Logger

/**
 * Logs through the IDE's log for the given class.
 */
class IJLogger(clazz: Class<*>) : LoggerFacade {
    /**
     * The logger is looked up once per instance and is named after clazz.
     */
    private val logger = Logger.getInstance(clazz)

    override fun debug(message: String) = logger.debug(message)

    override fun info(message: String) = logger.info(message)

    override fun warn(message: String?) = logger.warn(message)

    override fun error(message: String?) = logger.error(message)
}
