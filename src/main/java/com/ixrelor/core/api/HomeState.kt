/*
 * Snapshot for the home: host version, overlay, ball and root state, plus current and pending
 * script and runtime versions.
 */
package com.ixrelor.core.api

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
) {
    /**
     * The invoke operator lets callers build HomeState with the home's parameter names. It copies
     * each argument one to one into its matching field, so both name sets must change together
     * whenever a field is added.
     */
    companion object {
        /** The home builds its state under these names; they are the same fields. */
        operator fun invoke(
            hostVersion: String,
            overlayAllowed: Boolean,
            ballShowing: Boolean,
            rootAccess: Boolean?,
            scriptId: String,
            scriptVersion: String?,
            pendingScriptVersion: String?,
            runtimeVersion: String?,
            pendingRuntimeVersion: String?,
        ): HomeState = HomeState(
            version = hostVersion,
            overlayGranted = overlayAllowed,
            ballVisible = ballShowing,
            rootGranted = rootAccess,
            scriptId = scriptId,
            scriptVersion = scriptVersion,
            pendingScript = pendingScriptVersion,
            runtimeVersion = runtimeVersion,
            pendingRuntime = pendingRuntimeVersion,
        )
    }
}

