package app.device

/**
 * A licence check or transfer for this device; the session id is this process's.
 */
data class AuthCheckRequest(
    val deviceId: String,
    val licenseKey: String,
    val sessionId: String = DeviceIdentityStore.sessionId
)
