/*
 * Declares the IntelliJ message-bus topics that plugin components use to signal each other. Each
 * Topic.create call pairs a display name with the listener interface that subscribers implement.
 * That interface fixes what a message carries: RunEvent, StringMessageEvent or one of the typed
 * MessageEvent interfaces. A publisher and its subscribers must use the same Topic instance from
 * here to reach each other.
 */
package com.altenex.flowix.jbplugin.listeners

import com.intellij.util.messages.Topic

/**
 * As an object, the topics are created once, on first access, and shared by every caller.
 */
object Topics {

    val TRACE_FILES_RELOAD_EVENT: Topic<RunEvent> = Topic.create(
        "Reload trace files",
        RunEvent::class.java
    )

    val MOCK_FILES_RELOAD_EVENT: Topic<RunEvent> = Topic.create(
        "Reload mock files",
        RunEvent::class.java
    )

    val UPDATE_LOADED_LIST_EVENT: Topic<StringMessageEvent> = Topic.create(
        "Update loaded mocks",
        StringMessageEvent::class.java
    )

    val MOCK_TREE_CLEARING_EVENT: Topic<RunEvent> = Topic.create(
        "Clear mock tree",
        RunEvent::class.java
    )

    val TRACE_TREE_CLEARING_EVENT: Topic<RunEvent> = Topic.create(
        "Clear trace tree",
        RunEvent::class.java
    )

    val APP_CONNECTED: Topic<RunEvent> = Topic.create(
        "App connected",
        RunEvent::class.java
    )

    val APP_DISCONNECTED: Topic<RunEvent> = Topic.create(
        "App connected",
        RunEvent::class.java
    )

    val CORRUPTION_NOTICE_EVENT: Topic<StringMessageEvent> = Topic.create(
        "Failed mock notice",
        StringMessageEvent::class.java
    )

    val SERVER_NOTIFICATION_EVENT: Topic<StringMessageEvent> = Topic.create(
        "Server notification event",
        StringMessageEvent::class.java
    )

    val SERVER_QUIT_EVENT: Topic<StringMessageEvent> = Topic.create(
        "Server quit event",
        StringMessageEvent::class.java
    )

    val RENAME_FILE_REQUEST_EVENT: Topic<RenameFileRequestEvent> = Topic.create(
        "Rename file request event",
        RenameFileRequestEvent::class.java
    )

    /**
     * Subscribers receive the request together with its list of PGType values as one Pair.
     */
    val GENERATION_REQUEST_EVENT: Topic<GenerationRequestEvent> = Topic.create(
        "Generation request",
        GenerationRequestEvent::class.java
    )

    val CLEAR_CSV_PATH_EVENT: Topic<RunEvent> = Topic.create(
        "Clear CSV path",
        RunEvent::class.java
    )

    /**
     * Carries a Query payload to QueryEvent listeners.
     */
    val QUERY_EVENT: Topic<QueryEvent> = Topic.create(
        "Query event",
        QueryEvent::class.java
    )

    val MOCK_ID_EVENT: Topic<MockIdEvent> = Topic.create(
        "Mock id event",
        MockIdEvent::class.java
    )
}
