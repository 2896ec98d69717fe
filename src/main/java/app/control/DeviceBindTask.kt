/*
 * Runs one home-screen account request off the UI thread and reports the outcome back on the UI
 * thread. MODE_HOME registers the device with the control code, and any other mode saves the
 * device alias. Each call runs inside runCatching, so an exception becomes a failed Result. That
 * Result is posted through ResultPoster with code 1 for binding and code 3 for alias saving.
 */
package app.control

import app.device.DeviceIdentityService
import com.ixrelor.android.app.MainActivity

class DeviceBindTask(
    val activity: MainActivity,
    val expectedDeviceId: String,
    val controlCode: String,
    val deviceName: String,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            MODE_HOME -> {
                // On success, the Result holds a message naming the group from the returned
                // account.
                val result = runCatching {
                    val account = DeviceIdentityService.registerControl(
                        activity.applicationContext,
                        expectedDeviceId,
                        controlCode,
                        deviceName,
                    )
                    "绑定成功，已进入${account.groupName}"
                }
                activity.runOnUiThread(ResultPoster(activity, result, 1))
            }
            else -> {
                // The else branch also catches unknown mode values, so anything other than
                // MODE_HOME saves the alias.
                val result = runCatching {
                    DeviceIdentityService.saveDeviceAlias(activity.applicationContext, expectedDeviceId, controlCode, deviceName)
                    "设备别名已保存"
                }
                activity.runOnUiThread(ResultPoster(activity, result, 3))
            }
        }
    }

    /**
     * These are the mode values AccountActionHandler passes in.
     */
    companion object {
        const val MODE_HOME = 0
        const val MODE_HOME_ALIAS = 1
    }
}
