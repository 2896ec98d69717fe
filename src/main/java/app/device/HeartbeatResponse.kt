package app.device

/**
 * One answer to a script run's session heartbeat: the session it keeps alive, the server's status
 * and message, and how long the lease lasts without the next heartbeat.
 */
data class HeartbeatResponse(
    val sessionId: String,
    val status: String,
    val message: String,
    val effectiveTimeoutSeconds: Int
)
