package app.update

/**
 * The script checked before a start: offer is the package staged by this check (null when the
 * installed one is current), requestedAtMs the wall-clock time the check began.
 */
data class PreparedScript(
    val scriptId: String,
    val offer: UpdateOffer?,
    val requestedAtMs: Long,
)
