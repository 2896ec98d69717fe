package app.device

/** Binds [deviceId] to the six-digit group-control code under the given device name (alias). */
data class ControlBindRequest(
    val deviceId: String,
    val controlCode: String,
    val deviceName: String
)
