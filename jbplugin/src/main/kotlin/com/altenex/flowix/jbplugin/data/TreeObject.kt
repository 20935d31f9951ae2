package com.altenex.flowix.jbplugin.data

/**
 * What a node of the Mocks and Traces trees holds: a Mock or a MockFolder.
 */
sealed interface TreeObject
