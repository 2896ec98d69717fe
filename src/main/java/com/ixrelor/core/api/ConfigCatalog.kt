/*
 * Groups the configuration pages with a map from string keys to string values.
 */
package com.ixrelor.core.api

data class ConfigCatalog(
    val pages: List<ConfigPage>,
    val fields: Map<String, String>,
)
