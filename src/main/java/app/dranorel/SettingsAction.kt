/*
 * Maps each button mode of the floating settings activity to its command, and in most modes then
 * rebuilds the activity UI so it shows the new state. Slow work leaves the main thread: mode 1
 * hands the health check to SettingsRunnable and mode 10 hands license activation to
 * BackgroundTask, and each sets a progress message first.
 */
package app.dranorel

import android.content.Intent
import android.provider.Settings
import app.concurrent.BackgroundTask
import app.device.HeartbeatManager
import app.device.ServerSettings
import R.FloatingController
import app.license.StartupErrorScreen
import app.script.FloatingScriptManager
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.settings.FloatingSettingsActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.ScriptFlow

/** Button handlers of the floating settings screen; [mode] selects the handler. */
class SettingsAction(
    private val activity: FloatingSettingsActivity,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            // Saves the typed address, with a missing input field stored as an empty string,
            // before restarting the heartbeat.
            0 -> {
                ServerSettings.setBaseUrl(activity, activity.serverAddressInput?.text?.toString() ?: "")
                HeartbeatManager.restart(activity.applicationContext)
                activity.buildUi()
            }
            // Shows the testing text at once; the worker thread later replaces
            // connectionTestResult and rebuilds on the UI thread.
            1 -> {
                ServerSettings.setBaseUrl(activity, activity.serverAddressInput?.text?.toString() ?: "")
                activity.connectionTestResult = "测试中"
                activity.buildUi()
                Thread(SettingsRunnable(activity, 1), "freeman-server-health-test").start()
            }
            2 -> {
                if (FloatingController.isFloatingBarVisible()) {
                    FloatingController.hideFloatingBar()
                } else {
                    FloatingController.showFloatingBar(activity)
                }
                activity.buildUi()
            }
            3 -> {
                // Pause and stop pass a null context, while resume passes the application context.
                FloatingScriptManager.handleCommand(ScriptFlow.Command.PAUSE, null, false)
                activity.buildUi()
            }
            4 -> {
                FloatingScriptManager.handleCommand(ScriptFlow.Command.RESUME, activity.applicationContext, true)
                activity.buildUi()
            }
            // Modes 5, 7 and 8 act only when saveConfig(true) succeeds: they start the script,
            // just rebuild, or close the screen.
            5 -> {
                if (activity.saveConfig(true)) {
                    FloatingScriptManager.start(activity)
                    activity.buildUi()
                }
            }
            6 -> {
                FloatingScriptManager.handleCommand(ScriptFlow.Command.STOP, null, false)
                activity.buildUi()
            }
            7 -> {
                if (activity.saveConfig(true)) {
                    activity.buildUi()
                }
            }
            8 -> {
                if (activity.saveConfig(true)) {
                    activity.finish()
                }
            }
            9 -> activity.startActivity(Intent(activity, LuaScriptConfigActivity::class.java))
            // Saves with false rather than true, then reads the settings snapshot, and a null
            // snapshot ends the step. A blank trimmed key only shows a prompt; otherwise a
            // progress message is shown and BackgroundTask code 9 runs with the key on its own
            // thread.
            10 -> {
                if (activity.saveConfig(false)) {
                    val snapshot = StartupErrorScreen.loadOrShowError(activity)
                    if (snapshot != null) {
                        val key = snapshot.licenseKey.trim()
                        if (key.isBlank()) {
                            activity.licenseMessage = "请输入授权码"
                            activity.buildUi()
                        } else {
                            activity.licenseMessage = "激活中..."
                            activity.buildUi()
                            Thread(BackgroundTask(9, activity, key), "freeman-settings-license-activation").start()
                        }
                    }
                }
            }
            11 -> {
                HostPlatformBridge.clearAppControlAllowlist()
                activity.buildUi()
            }
            12 -> {
                // The flag is raised before the permission request, and this mode does not rebuild
                // the UI.
                activity.waitingForOverlayPermission = true
                FloatingController.requestOverlayPermission(activity)
            }
            13 -> {
                activity.connectionTestResult = "root ready=${HostPlatformBridge.warmupRootShellAccess()}"
                activity.buildUi()
            }
            else -> {
                val rootReady = HostPlatformBridge.warmupRootShellAccess()
                activity.connectionTestResult = "诊断: overlay=" + Settings.canDrawOverlays(activity) +
                    ", root=" + rootReady + ", front=" + HostPlatformBridge.foregroundPackageName()
                activity.buildUi()
            }
        }
    }
}
