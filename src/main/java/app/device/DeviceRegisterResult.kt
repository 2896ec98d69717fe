package app.device

/**
 * Carries the server's registration reply, including whether recovery enrollment is still
 * required.
 */
data class DeviceRegisterResult(
    val deviceId: String,
    val accepted: Boolean,
    val authorized: Boolean,
    val licenseKey: String,
    val trialExpiresAt: String,
    val deviceExpireAt: String,
    val recoveryEnrollmentRequired: Boolean
)

/** The device's activation expiry, under the name the registration save reads. */
val DeviceRegisterResult.activationId: String
    get() = deviceExpireAt
