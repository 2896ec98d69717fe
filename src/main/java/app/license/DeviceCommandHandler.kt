package app.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.device.DeviceApiClient
import app.device.DeviceIdentityService
import app.device.DeviceIdentityStore
import app.device.DeviceRegisterRequest
import app.device.DeviceRegistrationOutcome
import app.device.MultiTaskLambda
import app.dranorel.AccountScreen
import app.update.RuntimeLoader
import java.util.UUID

/**
 * Registers this device with the server and saves the answer in [primary], the device's identity
 * store.
 */
class DeviceCommandHandler<T : DeviceIdentityStore>(
    context: Context,
    @JvmField val primary: T,
) {
    private val context = context.applicationContext

    /**
     * Sends the device's id, install, hardware and update-key data with the alias and group from
     * the settings. The answer is saved only while the stored id is still the registered one; an
     * id the server answers with replaces it.
     */
    fun register(client: DeviceApiClient): DeviceRegistrationOutcome {
        val deviceId = primary.getDeviceId()
        val settings = AccountScreen.INSTANCE.loadSettings(context)
        val metrics = context.resources.displayMetrics
        val request = DeviceRegisterRequest(
            deviceId = deviceId,
            installInstanceId = installInstanceId(),
            clientDeviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            fingerprintHash = DeviceIdentityStore.sha256Hex(Build.FINGERPRINT.orEmpty()),
            deviceName = settings.deviceName,
            deviceGroup = settings.deviceGroup,
            resolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            dpi = metrics.densityDpi.toString(),
            updatePublicKeyBase64 = RuntimeLoader.getPublicKeyBase64(),
            updateRecoveryToken = DeviceIdentityService.recoveryToken(context),
        )
        val result = client.registerDevice(request)
        primary.runIfDeviceUnchanged(deviceId) {
            primary.bindDeviceId(result.deviceId)
            MultiTaskLambda(1, this, result).invoke()
        }
        return DeviceRegistrationOutcome(result.deviceId, result.accepted, result.authorized, result.licenseKey)
    }

    fun registerDevice(client: DeviceApiClient): DeviceRegistrationOutcome = register(client)

    /** One random id per install, kept with the identity. */
    private fun installInstanceId(): String = synchronized(DeviceCommandHandler::class.java) {
        primary.preferences.getString("install_instance_id", null)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().also {
            check(primary.preferences.edit().putString("install_instance_id", it).commit()) { "无法保存安装标识" }
        }
    }
}
