/*
 * Pairs include and exclude filter string lists, with value equality from the data class.
 */
package com.altenex.flowix.jbplugin.configuration

data class TracingConfig(val includeFilters: List<String>,
                         val excludeFilters: List<String>)
