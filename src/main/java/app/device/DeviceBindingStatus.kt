package app.device

/**
 * The group-control binding the server keeps for this device: the six-digit code and the alias.
 */
data class DeviceBindingStatus(
    val controlCode: String,
    val deviceName: String
)
