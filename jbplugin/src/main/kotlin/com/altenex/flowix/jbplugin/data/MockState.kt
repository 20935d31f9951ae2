package com.altenex.flowix.jbplugin.data

/**
 * ON_FLY: enabled and loaded by the server; DISABLED: switched off; CORRUPTED: the server could not load it.
 */
enum class MockState {
    ON_FLY,
    DISABLED,
    CORRUPTED,
}
