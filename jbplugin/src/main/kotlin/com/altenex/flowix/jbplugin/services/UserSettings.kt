/*
 * Holds persisted plugin settings as BaseState properties: three tri-state integer flags, read
 * through the companion's predicates, and a version string.
 */
package com.altenex.flowix.jbplugin.services

import com.intellij.openapi.components.BaseState

class UserSettings : BaseState() {
    var anonymousStatistic by property(NOT_DEFINED)
    var workspaceId by property(NOT_DEFINED)
    var workspaceSent by property(NOT_DEFINED)
    var version by string("0.0.1")

    /**
     * Sets every flag back to NOT_DEFINED and records the given version.
     */
    fun drop(newVersion: String) {
        version = newVersion
        workspaceId = NOT_DEFINED
        workspaceSent = NOT_DEFINED
        anonymousStatistic = NOT_DEFINED
    }

    companion object {
        const val NOT_DEFINED = -1
        const val YES = 1
        const val NO = 0

        fun yes(value: Int) = value == YES

        fun no(value: Int) = value == NO

        fun initial(value: Int) = value == NOT_DEFINED
    }
}
