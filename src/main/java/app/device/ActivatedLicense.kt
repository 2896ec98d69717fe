package app.device

/**
 * One licence the server lists as activated on this device; dates stay as the server's text.
 */
data class ActivatedLicense(
    val licenseKey: String,
    val licenseType: String,
    val durationDays: Int,
    val expireAt: String,
    val activatedAt: String
)
