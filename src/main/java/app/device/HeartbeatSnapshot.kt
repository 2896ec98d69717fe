package app.device

/** What the device poller last did, as the debug screen shows it. */
data class HeartbeatSnapshot(
    val pollerStatus: String = "not started",
    val deviceId: String = "",
    val registered: Boolean = false,
    val authorized: Boolean = false,
    val licenseKey: String = "",
    val lastHeartbeatAt: String = "",
    val lastServerAction: String = "",
    val lastNetworkError: String = "",
    val lastCommandId: String = "",
    val lastCommandType: String = "",
    val localPendingStatus: String = "",
    val localPendingAttempts: Int = 0,
    val lastReceiptStatus: String = "",
    val lastReceiptMessage: String = "",
)
