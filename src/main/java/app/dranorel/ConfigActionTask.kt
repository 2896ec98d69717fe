/*
 * Runs one of three license or group-control steps, chosen by mode, and chains them across
 * threads. Mode 2 does the network work, stores the outcome on the activity and then posts a mode
 * 0 task to the UI thread, which redraws the license status. Mode 1 reads the group-control status
 * and hands the Result to ResultHandler mode 2 on the UI thread.
 */
package app.dranorel

import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.DeviceIdentityService
import app.device.QueryRequest
import app.device.ServerSettings
import app.license.DeviceCommandHandler
import com.ixrelor.android.settings.LuaScriptConfigActivity

class ConfigActionTask(private val activity: LuaScriptConfigActivity, private val mode: Int) : Runnable {
        override fun run() {
            when (mode) {
                0 -> {
                    activity.renderLicenseStatus()
                }
                1 -> {
                    // runCatching keeps a failed read as a Result, so ResultHandler can report the
                    // error instead of the exception escaping this Runnable.
                    val result = runCatching { DeviceIdentityService.readGroupControlStatus(activity.applicationContext) }
                    activity.runOnUiThread(ResultHandler(activity, result, 2))
                }
                else -> {
                    val result = activity
                    val licenseState = runCatching {
                        val credentialStore = DeviceIdentityStore(result.applicationContext)
                        val client = DeviceApiClient(ServerSettings.getServerUrl(result.applicationContext))
                        val application = DeviceCommandHandler(result.applicationContext, credentialStore)
                        // Registration comes first because its deviceId is what the status query
                        // and the guarded save below are keyed on.
                        val registration = application.registerDevice(client)
                        val deviceId = registration.deviceId
                        val response = client.queryDeviceStatus(QueryRequest(deviceId))
                        // The save is wrapped in runIfDeviceUnchanged with the id just registered,
                        // so storing the reply is tied to that id.
                        credentialStore.runIfDeviceUnchanged(deviceId) { credentialStore.saveServerConfig(registration, response) }
                        LuaScriptConfigActivity.buildLicenseResult(response)
                    }.getOrElse { LuaScriptConfigActivity.formatError(it) }
                    result.licenseRefreshing = false
                    // A blank state leaves lastLicenseState empty. Any non-blank state records the
                    // device id currently held in the store, read fresh here.
                    val currentDeviceId = licenseState.takeIf { it.isNotBlank() }?.let { DeviceIdentityStore(result.applicationContext).getDeviceId() }.orEmpty()
                    result.lastLicenseState = currentDeviceId
                    if (licenseState.isNotBlank()) {
                        result.statusMessage = licenseState
                    }
                    // Drawing is left to mode 0 on the UI thread once the fields above are set.
                    result.runOnUiThread(ConfigActionTask(result, 0))
                }
            }
        }
    }
