/*
 * Treats any query type not listed among the select query types as having no table data, and
 * reports this in an error dialog.
 */
package com.altenex.flowix.jbplugin.ui

import com.altenex.flowix.jbplugin.internal.PGConstants
import com.intellij.openapi.ui.Messages

fun isNoDataQuery(type: String): Boolean {
    return !PGConstants.SELECT_QUERIES.contains(type)
}

fun showQueryTypeError() {
    Messages.showErrorDialog("Table data is not available for this query type", "Error")
}
