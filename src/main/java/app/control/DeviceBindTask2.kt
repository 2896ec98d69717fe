/*
 * Runs one of three jobs, chosen by the constructor used: a license status refresh for the main
 * screen (mode 0), a transfer confirmation dialog that releases a waiting thread (mode 1), or a
 * control code registration whose outcome goes back to the Lua script config screen (mode 2). Each
 * constructor fixes mode and stores its arguments in the untyped payload and extra fields, and run
 * casts them back by mode. Modes 0 and 2 make service calls and then post a result task with
 * runOnUiThread, while mode 1 builds an AlertDialog.
 */
package app.control

import android.app.Activity
import android.app.AlertDialog
import app.device.AcceptedLatchClickListener
import app.device.AuthStatusRequest
import app.device.CountDownCancelListener
import app.device.CountDownDismissListener
import app.device.DeviceApiClient
import app.device.DeviceIdentityService
import app.device.DeviceIdentityStore
import app.device.MultiModeClickListener
import app.device.ServerSettings
import app.dranorel.ResultHandler
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class DeviceBindTask2 : Runnable {
    /**
     * Set only by the constructors to 0, 1 or 2; run treats any value other than 0 and 1 as mode
     * 2.
     */
    @JvmField val mode: Int
    @JvmField val activity: Activity
    /**
     * Holds the device id in modes 0 and 2, but the dialog's message text in mode 1.
     */
    @JvmField val deviceId: String
    /**
     * Holds the license key (mode 0), the CountDownLatch (mode 1) or the control code (mode 2);
     * extra holds the store, the AtomicBoolean or the device name in the same order.
     */
    @JvmField val payload: Any?
    @JvmField val extra: Any?

    constructor(activity: MainActivity, deviceId: String, store: DeviceIdentityStore, licenseKey: String) {
        this.mode = 0
        this.activity = activity as Activity
        this.deviceId = deviceId
        this.payload = licenseKey
        this.extra = store
    }

    constructor(activity: Activity, latch: CountDownLatch, message: String, accepted: AtomicBoolean) {
        this.mode = 1
        this.activity = activity
        this.deviceId = message
        this.payload = latch
        this.extra = accepted
    }

    constructor(activity: LuaScriptConfigActivity, deviceId: String, controlCode: String, deviceName: String) {
        this.mode = 2
        this.activity = activity
        this.deviceId = deviceId
        this.payload = controlCode
        this.extra = deviceName
    }

    override fun run() {
        when (mode) {
            0 -> {
                val activity = activity as MainActivity
                val store = extra as DeviceIdentityStore
                val key = payload as String
                // Any exception from the settings lookup, the status query or the guarded update
                // becomes a failed result instead of escaping run.
                val result = runCatching {
                    val settings = ServerSettings.getBaseUrl(activity.applicationContext)
                    val api = DeviceApiClient(settings)
                    val checked = api.queryDeviceStatus(AuthStatusRequest(deviceId))
                    // Only apply the fresh status if the device's license key has not changed meanwhile
                    store.runIfDeviceUnchanged(deviceId, RunSessionTask(store, key, checked, 1))
                }
                if (result.isSuccess) {
                    activity.runOnUiThread(ActivityTask(activity, 0))
                } else if (result.isFailure && !activity.accountSynced.get()) {
                    activity.runOnUiThread(ResultPoster(activity, result, 0))
                }
                // Cleared after every attempt, success or failure, so a later refresh can start.
                activity.licenseStatusStarted.set(false)
            }
            1 -> {
                val latch = payload as CountDownLatch
                val message = deviceId
                val accepted = extra as AtomicBoolean
                // Creating and showing an AlertDialog needs a live activity and a Looper thread,
                // so this mode has to run on the UI thread.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    AlertDialog.Builder(activity)
                        .setTitle("确认整组转移")
                        .setMessage(message)
                        .setPositiveButton("确认转移", AcceptedLatchClickListener(accepted, latch))
                        .setNegativeButton("取消返回", MultiModeClickListener(0, latch))
                        .setOnCancelListener(CountDownCancelListener(latch))
                        .create().also { dialog ->
                            dialog.setOnDismissListener(CountDownDismissListener(latch))
                            // The button, cancel and dismiss listeners all get the same latch, so
                            // a button press and the dismissal after it can each count down;
                            // CountDownLatch ignores countDown once it reaches zero.
                            dialog.show()
                        }
                } else {
                    // No dialog can be shown, so release the waiting thread right away
                    latch.countDown()
                }
            }
            else -> {
                val activity = activity as LuaScriptConfigActivity
                val controlCode = payload as String
                val deviceName = extra as String
                // The success text is a fixed prefix followed by the group name that the
                // registration returns; a thrown exception becomes the failed result.
                val result = runCatching {
                    "绑定成功，已进入" + DeviceIdentityService.registerControl(
                        activity.applicationContext,
                        deviceId,
                        controlCode,
                        deviceName
                    ).groupName
                }
                // ResultHandler receives both success and failure on the UI thread.
                activity.runOnUiThread(ResultHandler(activity, result, 0))
            }
        }
    }
}
