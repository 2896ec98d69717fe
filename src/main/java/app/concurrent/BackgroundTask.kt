package app.concurrent

import android.app.Activity
import android.content.Context
import app.control.SocketBytesHandler
import app.device.AuthCheckRequest
import app.device.AuthCheckResult
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.HeartbeatManager
import app.device.ServerSettings
import app.dranorel.BackgroundTaskRunner
import app.license.DeviceCommandHandler
import R.FloatingController
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.settings.FloatingSettingsActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import kotlin.jvm.internal.Ref

/**
 * Runs one of several jobs picked by kind, in the style of app.control.BackgroundTask: each kind
 * casts owner and payload to its own types. Kind 3 activates a licence from the home screen,
 * kind 7 shows a script toast on the fallback floating bar, kind 9 activates a licence from the
 * debug screen and kind 10 finishes a licence activation on the config screen.
 */
class BackgroundTask(val kind: Int, val owner: Any?, val payload: Any?) : Runnable {
    constructor(context: Context, message: String, kind: Int) : this(kind, context, message)

    override fun run() {
        when (kind) {
            3 -> {
                val activity = owner as MainActivity
                val licenseKey = payload as String
                val message = runCatching { activate(activity, licenseKey) }
                    .getOrElse { LuaScriptConfigActivity.formatError(it) }
                activity.runOnUiThread {
                    activity.licenseActivating.set(false)
                    activity.accountLabel = message
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.renderHome()
                    }
                }
            }
            7 -> FloatingController.showFallbackToast(owner as Context, payload as String)
            9 -> {
                val activity = owner as FloatingSettingsActivity
                val licenseKey = payload as String
                val message = runCatching { "激活：" + FloatingSettingsActivity.formatLicense(check(activity, licenseKey)) }
                    .getOrElse { "激活失败：${it.message ?: "请稍后重试"}" }
                activity.runOnUiThread {
                    activity.licenseMessage = message
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.buildUi()
                    }
                }
            }
            10 -> {
                val shouldRefresh = owner as Ref.BooleanRef
                val activity = payload as LuaScriptConfigActivity
                if (activity.isFinishing || activity.isDestroyed) return
                // An authorized transfer clears the typed key and forces a fresh status read.
                if (shouldRefresh.element) {
                    activity.licenseKeyInput?.setText("")
                    activity.licenseKeyDraft = ""
                    activity.lastLicenseState = ""
                }
                activity.configEditor?.saveToDraft(activity.configValues)
                activity.rebuildLayout()
                if (shouldRefresh.element) {
                    activity.refreshLicenseStatus()
                }
            }
            else -> error("unknown background task kind $kind")
        }
    }

    /**
     * The same server steps as the config screen's activation: register, transfer or check, save
     * the server's answer while the device id is unchanged.
     */
    private fun check(activity: Activity, licenseKey: String): AuthCheckResult {
        val credentialStore = DeviceIdentityStore(activity.applicationContext)
        val client = DeviceApiClient(ServerSettings.getServerUrl(activity.applicationContext))
        val registration = DeviceCommandHandler(activity.applicationContext, credentialStore).registerDevice(client)
        val deviceId = registration.deviceId
        val response = client.transferLicense(activity, AuthCheckRequest(deviceId, licenseKey))
        credentialStore.runIfDeviceUnchanged(deviceId) { credentialStore.saveServerConfig(registration, response) }
        if (response.authorized) {
            BackgroundTaskRunner.runAsync(activity.applicationContext, SocketBytesHandler(2, credentialStore, registration))
        }
        HeartbeatManager.wakeHeartbeat(activity.applicationContext)
        return response
    }

    private fun activate(activity: Activity, licenseKey: String): String =
        LuaScriptConfigActivity.buildLicenseResult(check(activity, licenseKey))
}
