/*
 * Runs the server health check on a worker thread and posts the result display back to the UI
 * thread; the other modes just rebuild the UI.
 */
package app.dranorel

import app.device.DeviceApiClient
import app.device.ServerSettings
import app.license.CommonUtils
import com.ixrelor.android.settings.FloatingSettingsActivity

/** Background and UI-thread steps of the settings screen; [mode] 1 runs the server health test. */
class SettingsRunnable(
    private val activity: FloatingSettingsActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> activity.buildUi()
            1 -> {
                val result = runCatching {
                    DeviceApiClient(ServerSettings.getBaseUrl(activity.applicationContext)).checkServerHealth()
                }
                // Success stores the returned value cast to String; failure stores text such as
                // "IOException: timeout", with unknown when the message is null.
                val error = result.exceptionOrNull()
                activity.connectionTestResult = if (error == null) {
                    result.getOrNull() as String
                } else {
                    CommonUtils.concatPlainThree(
                        error.javaClass.simpleName,
                        ": ",
                        error.message ?: "unknown"
                    )
                }
                // Mode 2 falls to the else branch, so the rebuild runs on the UI thread.
                activity.runOnUiThread(
                    SettingsRunnable(activity, 2)
                )
            }
            else -> activity.buildUi()
        }
    }
}
