package app.script

/**
 * The expiry is volatile so that a change made by one thread is seen by the others.
 */
class SessionLease(
    val sessionId: String,
    startedAtMillis: Long,
) {
    // Lease runs for 20 minutes from the start time
    @Volatile
    var expiresAtMillis: Long = startedAtMillis + 1_200_000L

    /** The lease watcher's name for [expiresAtMillis]. */
    val deadlineMs: Long
        get() = expiresAtMillis

    companion object {
        /** A lease whose expiry the server's session heartbeat gave. */
        operator fun invoke(sessionId: String, expiresAtMillis: Long): SessionLease =
            SessionLease(sessionId, 0L).also { it.expiresAtMillis = expiresAtMillis }
    }
}
