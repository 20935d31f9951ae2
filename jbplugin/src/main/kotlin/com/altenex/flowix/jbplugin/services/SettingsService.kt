package com.altenex.flowix.jbplugin.services

import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * Application-wide user settings (consent to anonymous statistics, workspace id), kept by the IDE across
 * restarts in flowix.xml of its configuration.
 */
@State(name = "FlowixSettings", storages = [Storage("flowix.xml")])
class SettingsService : SimplePersistentStateComponent<UserSettings>(UserSettings()) {
    val userSettings: UserSettings
        get() = state
}
