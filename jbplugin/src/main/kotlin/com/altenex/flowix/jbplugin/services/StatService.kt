/*
 * Collects every query published on the project's QUERY_EVENT topic into an in-memory list, which
 * clear empties.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.data.Query
import com.altenex.flowix.jbplugin.listeners.QueryEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class StatService(project: Project) {
    private val _queries = mutableListOf<Query>()
    /**
     * Returns a snapshot copy, so later events don't change a list a caller already holds.
     */
    val queries get() = _queries.toList()

    init {
        project.messageBus.connect().subscribe(Topics.QUERY_EVENT, QueryEvent {
            _queries.add(it)
        })
    }

    fun clear() {
        _queries.clear()
    }
}
