package app.device

/**
 * Expiry fields stay strings.
 */
data class AuthCheckResult(
    val deviceId: String,
    val authorized: Boolean,
    val licenseKey: String,
    val message: String,
    val expireAt: String,
    val deviceExpireAt: String,
    val remainingSeconds: Long,
    val licenseType: String,
    val durationDays: Int,
    val quotaRemaining: Int,
    val quotaTotal: Int,
    val maxDevices: Int,
    val activatedLicenses: List<ActivatedLicense>
)
