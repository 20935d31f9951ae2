package com.altenex.flowix.jbplugin.listeners

/**
 * Listener for RENAME_FILE_REQUEST_EVENT, whose payload pairs the old and the new file name.
 */
fun interface RenameFileRequestEvent : MessageEvent<Pair<String, String>>
