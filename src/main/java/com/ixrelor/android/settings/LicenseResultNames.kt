package com.ixrelor.android.settings

import app.device.ActivatedLicense
import app.device.AuthCheckResult
import app.license.ErrorMessages

/*
 * The names the config screen reads an AuthCheckResult under.
 */

val AuthCheckResult.valid: Boolean
    get() = authorized

/** The server's message, translated. */
val AuthCheckResult.status: String
    get() = ErrorMessages.translateMessage(message)

/** LicenseResult takes the remaining shared quota in this place. */
val AuthCheckResult.usedDevices: Int
    get() = quotaRemaining

/** The device's own expiry, or the licence's when the device has none. */
val AuthCheckResult.expireTime: String
    get() = deviceExpireAt.ifBlank { expireAt }

/** The activated licences, one line each when shown. */
val AuthCheckResult.messages: List<ActivatedLicense>
    get() = activatedLicenses.filterIsInstance<ActivatedLicense>()

/** A blank expiry stays blank, so the licence line leaves it out. */
fun ErrorMessages.formatExpireTime(expireTime: String): String =
    if (expireTime.isBlank()) "" else "到期：$expireTime"
