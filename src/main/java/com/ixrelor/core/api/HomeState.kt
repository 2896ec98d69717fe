package com.ixrelor.core.api

/**
 * rootGranted is nullable, so it has a third state besides granted and denied.
 */
data class HomeState(
    val version: String,
    val overlayGranted: Boolean,
    val ballVisible: Boolean,
    val rootGranted: Boolean?,
    val scriptId: String,
    val scriptVersion: String?,
    val pendingScript: String?,
    val runtimeVersion: String?,
    val pendingRuntime: String?,
)
