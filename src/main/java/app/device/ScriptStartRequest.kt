package app.device

/**
 * Asks the server to start one script run; [startRequestId] names the run on both sides.
 */
data class ScriptStartRequest(
    val deviceId: String,
    val startRequestId: String,
    val sessionId: String = DeviceIdentityStore.sessionId
)
