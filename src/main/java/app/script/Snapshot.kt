/*
 * Script status snapshot plus the confirmed run session id.
 */
package app.script

data class Snapshot(
    val state: ScriptState,
    val action: String,
    val updatedAt: String,
    val message: String?,
    val executionConfirmed: Boolean = false,
    val runSessionId: String = ""
) {
    /**
     * An empty reported session never matches, so the default empty runSessionId cannot match.
     * Both the reported status and the local state must be terminal ones.
     */
    internal fun matches(reportedSession: String, reportedStatus: String): Boolean =
        reportedSession.isNotEmpty() && reportedSession == runSessionId &&
            reportedStatus in setOf("STOPPED", "ERROR", "AUTH_EXPIRED", "IDLE") &&
            state in setOf(ScriptState.STOPPED, ScriptState.FAILED, ScriptState.AUTH_EXPIRED, ScriptState.IDLE)
}
