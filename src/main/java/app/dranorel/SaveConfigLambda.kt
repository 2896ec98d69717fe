/*
 * Stores the result of a license check. Every kind saves the license key with its registration and
 * authorization flags, then saves an activation record with an expiry date and a text. Kinds 0 and
 * 1 take that text from the activity's page, and any other kind lists the activated licenses.
 */
package app.dranorel

import androidx.activity.ComponentActivity
import app.device.AuthCheckResult
import app.device.DeviceIdentityStore
import app.device.DeviceRegistrationOutcome
import com.ixrelor.android.settings.LuaScriptConfigActivity
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class SaveConfigLambda(
    val editor: DeviceIdentityStore,
    val options: DeviceRegistrationOutcome,
    val item: AuthCheckResult,
    val activity: ComponentActivity,
    val kind: Int,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                val licenseKey = item.licenseKey
                editor.saveLicense(licenseKey, options.registered, item.authorized)
                // A blank device expiry falls back to the general one: a deviceExpireAt of "" with
                // an expireAt of X stores X.
                val expireAt = item.deviceExpireAt.ifBlank { item.expireAt }
                // Requires activity to be a LuaScriptConfigActivity; otherwise the cast throws
                // ClassCastException.
                val description = (activity as LuaScriptConfigActivity).describePage(item)
                editor.saveActivation(expireAt, description)
            }
            1 -> {
                val licenseKey = item.licenseKey
                editor.saveLicense(licenseKey, options.registered, item.authorized)
                val expireAt = item.deviceExpireAt.ifBlank { item.expireAt }
                val description = (activity as LuaScriptConfigActivity).describePage(item)
                editor.saveActivation(expireAt, description)
            }
            else -> {
                val licenseKey = item.licenseKey
                editor.saveLicense(licenseKey, options.registered, item.authorized)
                val expireAt = item.deviceExpireAt.ifBlank { item.expireAt }
                // Two activated licenses become two shortFormat lines joined by a newline; an
                // empty list stores the license key instead.
                val activatedInfo = if (item.activatedLicenses.isNotEmpty()) item.activatedLicenses.joinToString("\n", transform = LicenseFormatter.shortFormat) else licenseKey
                editor.saveActivation(expireAt, activatedInfo)
            }
        }
    }
}
