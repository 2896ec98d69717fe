/*
 * Performs license actions selected by mode; key holds a license key in modes 0 and 1, and a
 * message to show in mode 2. Mode 0 transfers a license to this device, saves the server reply,
 * starts follow-up work when the reply is authorized, and posts a BackgroundTask to the UI thread.
 * Mode 1 binds the default shared control with the key and re-posts this class in mode 2, which
 * shows the text as a toast and rebuilds the layout.
 */
package app.dranorel

import android.widget.Toast
import app.concurrent.BackgroundTask
import app.control.SocketBytesHandler
import app.device.AuthCheckRequest
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.HeartbeatManager
import app.device.ServerSettings
import app.license.DeviceCommandHandler
import com.ixrelor.android.settings.LuaScriptConfigActivity
import kotlin.jvm.internal.Ref

class LicenseActionTask(
        private val activity: LuaScriptConfigActivity,
        private val key: String,
        private val mode: Int
    ) : Runnable {
        override fun run() {
            when (mode) {
                0 -> {
                    val result = activity
                    // This mutable holder is shared by the runCatching lambda and the
                    // BackgroundTask. It stays false on any failure or unauthorized reply.
                    val shouldRefresh = Ref.BooleanRef()
                    val message = runCatching {
                        val credentialStore = DeviceIdentityStore(result.applicationContext)
                        val client = DeviceApiClient(ServerSettings.getServerUrl(result.applicationContext))
                        val application = DeviceCommandHandler(result.applicationContext, credentialStore)
                        val registration = application.registerDevice(client)
                        val deviceId = registration.deviceId
                        val response = client.transferLicense(result, AuthCheckRequest(deviceId, key))
                        credentialStore.runIfDeviceUnchanged(deviceId) { credentialStore.saveServerConfig(registration, response) }
                        if (response.authorized) {
                            // Only an authorized reply starts the SocketBytesHandler work in the
                            // background and marks the page for refresh.
                            BackgroundTaskRunner.runAsync(result.applicationContext, SocketBytesHandler(2, credentialStore, registration))
                            shouldRefresh.element = true
                        }
                        // The heartbeat is woken after every call that did not throw, whether or
                        // not it was authorized.
                        HeartbeatManager.wakeHeartbeat(result.applicationContext)
                        LuaScriptConfigActivity.buildLicenseResult(response)
                    }.getOrElse {
                        LuaScriptConfigActivity.formatError(it)
                    }
                    // Holds either the built license result or the formatted error, and it is set
                    // before the UI task is posted.
                    result.statusMessage = message
                    result.runOnUiThread(BackgroundTask(10, shouldRefresh, result))
                }
                1 -> {
                    val result = runCatching {
                        val credentialStore = DeviceIdentityStore(activity.applicationContext)
                        val client = DeviceApiClient(ServerSettings.getServerUrl(activity.applicationContext))
                        val registration = DeviceCommandHandler(activity.applicationContext, credentialStore).registerDevice(client)
                        // The fixed success text below is returned only if binding did not throw;
                        // it says the default shared card is bound and cannot run at a zero
                        // balance.
                        client.bindDefaultSharedControl(registration.deviceId, key)
                        "默认共享卡已绑定；余额为0时不能运行"
                    }.getOrElse { LuaScriptConfigActivity.formatError(it) }
                    // The message travels in the key slot of a mode 2 task that runs on the UI
                    // thread.
                    activity.runOnUiThread(LicenseActionTask(activity, result, 2))
                }
                else -> {
                    // In this branch key is the message text, not a license key.
                    Toast.makeText(activity, key, Toast.LENGTH_LONG).show()
                    activity.lastLicenseState = ""
                    activity.rebuildLayout()
                }
            }
        }
    }
