/*
 * Describes one configuration page, and its definition is an optional JSON object that may be
 * null.
 */
package com.ixrelor.core.api

import org.json.JSONObject

data class ConfigPage(
    val title: String,
    val functionName: String,
    val definition: JSONObject?,
)
