package app.device

/**
 * The group-control binding the server keeps for this device: the six-digit code and the alias.
 */
data class DeviceBindingStatus(
    val controlCode: String,
    val deviceName: String
) {
    /** The bound code, as the settings merge reads it. */
    val accountName: String
        get() = controlCode

    /** The bound code, as the home screen reads it. */
    val changelog: String
        get() = controlCode

    /** The alias, as the home screen compares it between refreshes. */
    val userId: String
        get() = deviceName
}

/** The binding as the home screen's group-control refresh reads it. */
typealias GroupControlStatus = DeviceBindingStatus
