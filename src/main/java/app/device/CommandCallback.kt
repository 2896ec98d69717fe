package app.device

/** Told how a heartbeat-delivered command ended; null when it was no longer the stored one. */
fun interface CommandCallback {
    fun onCommandFinished(record: PendingCommandRecord?)
}
