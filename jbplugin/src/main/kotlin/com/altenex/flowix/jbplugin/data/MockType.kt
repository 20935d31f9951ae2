package com.altenex.flowix.jbplugin.data

/**
 * Whether an editor shows a mock or a recorded trace; title is the editor's title.
 */
enum class MockType(val title: String) {
    MOCK("Mock"),
    TRACE("Trace"),
}
