package app.device

import android.content.Context
import app.dranorel.AccountScreen
import app.dranorel.Snapshot
import app.license.DeviceCommandHandler
import app.license.ErrorMessages
import app.storage.ConfigFiles
import app.update.RuntimeLoader
import java.security.SecureRandom
import org.json.JSONObject

/**
 * The device's identity beyond its own preferences: the copy of the device id in shared storage
 * (it outlives the app's data), the local recovery credential, the group-control binding and the
 * device reset.
 */
object DeviceIdentityService {
    private const val RECOVERY_FILE = "device-identity.json"
    private const val KEY_RECOVERY_TOKEN = "update_recovery_token"
    private val DEVICE_ID = Regex("a[a-z0-9]{14}")

    /** The device id kept in shared storage; null when there is none of the generated form. */
    fun readRecoveredDeviceId(context: Context): String? =
        ConfigFiles.loadJson(context, RECOVERY_FILE).optString("device_id").takeIf { DEVICE_ID.matches(it) }

    fun saveDeviceId(context: Context, deviceId: String) {
        ConfigFiles.saveJson(context, RECOVERY_FILE, JSONObject().put("device_id", deviceId))
    }

    /**
     * The device-local credential sent at registration and shown again to read the binding;
     * created once, as 64 hex characters.
     */
    fun recoveryToken(context: Context): String {
        val preferences = DeviceIdentityStore(context).preferences
        preferences.getString(KEY_RECOVERY_TOKEN, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return synchronized(this) {
            preferences.getString(KEY_RECOVERY_TOKEN, null)?.takeIf { it.isNotBlank() } ?: run {
                val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val token = bytes.joinToString("") { "%02x".format(it) }
                check(preferences.edit().putString(KEY_RECOVERY_TOKEN, token).commit()) { "无法保存设备凭证" }
                token
            }
        }
    }

    /**
     * Resets the device: the server issues a new id for [expectedDeviceId], which is kept as the
     * pending reset before the local part runs, so a failed local part can be completed later.
     */
    fun resetDeviceIdentity(context: Context, expectedDeviceId: String): DeviceResetResult {
        val store = DeviceIdentityStore(context)
        check(store.getDeviceId() == expectedDeviceId && store.getPendingResetDeviceId().isBlank()) {
            "设备号已变化或本地重置未完成，请重新操作"
        }
        val client = DeviceApiClient(ServerSettings.getBaseUrl(context))
        check(ensureRegistered(context, store, client) == expectedDeviceId) { "设备号已变化，请重新操作" }
        val newDeviceId = client.resetDevice(expectedDeviceId, RuntimeLoader.getPublicKeyBase64())
        check(DEVICE_ID.matches(newDeviceId) && newDeviceId != expectedDeviceId) { "服务端返回的设备号无效：$newDeviceId" }
        store.markPendingReset(newDeviceId)
        return recoverDeviceIdentity(context, newDeviceId)
    }

    /**
     * The local part of a reset to [deviceId]: the id is stored (which drops the licence state of
     * the old one), the licence key, group-control code and alias settings are cleared, then the
     * pending reset is. A failure is returned as the local error, not thrown.
     */
    fun recoverDeviceIdentity(context: Context, deviceId: String): DeviceResetResult {
        val localError = runCatching {
            val store = DeviceIdentityStore(context)
            store.bindDeviceId(deviceId)
            AccountScreen.INSTANCE.updateSettings(context) { it.copy(licenseKey = "", controlCode = "", deviceName = "") }
            store.markPendingReset("")
        }.exceptionOrNull()?.let { ErrorMessages.describeError(it) }
        return DeviceResetResult(deviceId, localError)
    }

    /**
     * Binds the device to [controlCode] on the server and stores the bound code and alias in the
     * settings while the device id is still [expectedDeviceId].
     */
    fun registerControl(context: Context, expectedDeviceId: String, controlCode: String, deviceName: String): ControlBindResult {
        val store = DeviceIdentityStore(context)
        val client = DeviceApiClient(ServerSettings.getBaseUrl(context))
        check(ensureRegistered(context, store, client) == expectedDeviceId) { "设备号已变化，请重新操作" }
        val result = client.bindDeviceControl(ControlBindRequest(expectedDeviceId, controlCode, deviceName))
        check(result.bound) { "群控码绑定失败" }
        AccountScreen.INSTANCE.updateSettings(context) { snapshot ->
            check(store.getDeviceId() == expectedDeviceId) { "设备绑定已变化，请重新打开页面" }
            snapshot.copy(controlCode = result.controlCode, deviceName = result.deviceName)
        }
        return result
    }

    /** Saves the alias on the server under the bound code, then the name the server keeps. */
    fun saveDeviceAlias(context: Context, expectedDeviceId: String, controlCode: String, deviceName: String) {
        val client = DeviceApiClient(ServerSettings.getBaseUrl(context))
        val savedName = client.setDeviceAlias(expectedDeviceId, controlCode, deviceName)
        AccountScreen.INSTANCE.updateSettings(context, BindingCheckLambda(context, expectedDeviceId, controlCode, savedName, 0))
    }

    /**
     * Reads the binding the server keeps for this device and stores its code and alias in the
     * settings (both empty when unbound); null when the device is not bound.
     */
    fun readGroupControlStatus(context: Context): DeviceBindingStatus? {
        val store = DeviceIdentityStore(context)
        val client = DeviceApiClient(ServerSettings.getBaseUrl(context))
        val deviceId = ensureRegistered(context, store, client)
        val binding = client.queryControlBinding(deviceId, recoveryToken(context))
        AccountScreen.INSTANCE.updateSettings(context) { snapshot ->
            check(store.getDeviceId() == deviceId) { "设备绑定已变化，请重新打开页面" }
            MultiTaskLambda(0, snapshot, binding).invoke() as Snapshot
        }
        return binding
    }

    /** Registers the device first when it never was; returns the device id. */
    private fun ensureRegistered(context: Context, store: DeviceIdentityStore, client: DeviceApiClient): String =
        if (store.isRegistered()) store.getDeviceId() else DeviceCommandHandler(context, store).register(client).deviceId
}
