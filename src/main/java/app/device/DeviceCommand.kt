package app.device

/** One command the server delivered with a heartbeat. */
data class DeviceCommand(
    val commandId: Long,
    val deviceId: String,
    val commandType: String,
    val payload: String,
    val status: String,
)
