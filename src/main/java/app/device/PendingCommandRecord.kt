package app.device

/**
 * The locally kept state of the one command being finished. localStatus goes RECEIVED, RUNNING,
 * then WAITING_DROP for a queued drop, and TERMINAL_RECEIPT_PENDING until the server has the
 * final receipt; receivedAt tells two deliveries of the same command apart.
 */
data class PendingCommandRecord(
    val command: DeviceCommand,
    val localStatus: String,
    val attemptCount: Int,
    val resultStatus: String,
    val resultMessage: String,
    val lastError: String,
    val receivedAt: Long,
    val dropRunId: String,
) {
    val deviceId: String
        get() = command.deviceId
}
