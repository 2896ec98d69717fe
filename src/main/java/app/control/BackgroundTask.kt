/*
 * Runs one of seven jobs selected by kind, casting owner, payload and extra to types that depend
 * on kind. Network and identity jobs wrap their work in runCatching and hand the Result to a
 * UI-thread runnable (ResultPoster or ResultHandler). Kinds 1 and 5 run on the UI thread and apply
 * results to activity state. Kinds 2 and 6 clear a shared in-progress flag in finally, whatever
 * the outcome. The secondary constructors fix the argument layout for kinds 3 and 6.
 */
package app.control

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import app.device.AwaitCallback
import app.device.CommandCallback
import app.device.DeviceApiClient
import app.device.DeviceCommand
import app.device.DeviceIdentityService
import app.device.HeartbeatManager
import app.device.ServerSettings
import app.dranorel.ResultHandler
import app.script.ElapsedRealtimeRef
import app.script.ScriptManager
import app.script.SessionLease
import app.update.HotUpdateManager
import app.update.NoopCallback
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import diagnostics.Logger
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class BackgroundTask(
    val owner: Any?, val payload: Any?, val extra: Any?, val kind: Int
) : Runnable {
    /**
     * Builds a kind 3 task that waits on the given lease, using the ScriptManager object as the
     * lock.
     */
    constructor(window: SessionLease, finished: CountDownLatch) : this(
        window, ScriptManager, finished, 3
    )

    /**
     * Builds a kind 6 hot-update check; payload holds deviceId and extra holds the client, the
     * reverse of the parameter order.
     */
    constructor(context: Context?, apiClient: DeviceApiClient, deviceId: String) : this(
        context, deviceId, apiClient, 6
    )

    override fun run() {
        when (kind) {
            // Binds the default shared control with id and code against the configured server base
            // URL, then posts the outcome to the UI thread as ResultPoster kind 2.
            0 -> {
                val activity = owner as MainActivity
                val id = payload as String
                val code = extra as String
                val result = runCatching {
                    val baseUrl = ServerSettings.getBaseUrl(activity.applicationContext)
                    DeviceApiClient(baseUrl).bindDefaultSharedControl(id, code)
                }
                activity.runOnUiThread(ResultPoster(activity, result, 2))
            }
            // Runs on the UI thread: clears the refresh flag, stores the status text, and empties
            // the activation code field only when activated is true.
            1 -> {
                val activity = owner as MainActivity
                val status = payload as String
                val activated = extra as Ref.BooleanRef
                activity.statusRefreshInProgress.set(false)
                activity.statusMessage = status
                if (activated.element) {
                    activity.activationCodeView?.setText("")
                }
                activity.renderHome()
            }
            2 -> {
                val command = payload as DeviceCommand
                val callback = extra as CommandCallback
                // The flag is cleared in finally even when runCommand throws; the exception
                // still propagates.
                val apiClient = owner as DeviceApiClient
                try {
                    HeartbeatManager.runCommand(apiClient, command, callback)
                } finally {
                    HeartbeatManager.sending.set(false)
                }
            }
            3 -> {
                val window = owner as SessionLease
                val manager = payload as ScriptManager
                val finished = extra as CountDownLatch
                // Waits out the lease deadline; starts over while the same lease is still active and not yet handled.
                while (true) {
                    val elapsedMs = ElapsedRealtimeRef.ELAPSED
                    val awaitRunEnd = AwaitCallback(2, finished)
                    while (true) {
                        // Example: deadlineMs 10000 and elapsed 7500 give 2500 ms to wait; a
                        // deadline already passed gives zero or less and goes to the expiry check.
                        val remainingMs = window.deadlineMs - elapsedMs.invoke().toLong()
                        if (remainingMs <= 0L) {
                            // Checked under the manager's lock so activeLease and the expiry
                            // handling are read together; any other outcome ends the task.
                            val keepWaiting = synchronized(manager) {
                                ScriptManager.activeLease === window &&
                                    !ScriptManager.onLeaseExpired(SystemClock.elapsedRealtime())
                            }
                            if (!keepWaiting) return
                            break
                        }
                        // A true result from the latch-backed wait ends the task; false re-reads
                        // the clock and waits again.
                        if (awaitRunEnd.invoke(remainingMs)) return
                    }
                }
            }
            // A blank pendingTarget resets the identity expected to be expectedDeviceId; otherwise
            // identity is recovered from pendingTarget. The Result goes to ResultHandler kind 1 on
            // the UI thread.
            4 -> {
                val activity = owner as LuaScriptConfigActivity
                val pendingTarget = payload as String
                val expectedDeviceId = extra as String
                val result = runCatching {
                    if (pendingTarget.isBlank()) {
                        DeviceIdentityService.resetDeviceIdentity(activity.applicationContext, expectedDeviceId)
                    } else {
                        DeviceIdentityService.recoverDeviceIdentity(activity.applicationContext, pendingTarget)
                    }
                }
                activity.runOnUiThread(ResultHandler(activity, result, 1))
            }
            5 -> {
                val activity = owner as LuaScriptConfigActivity
                // Cleared first, so the activity stops being busy even when it is finishing or
                // destroyed.
                activity.configBusy = false
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val result = payload as Result<*>
                    val error = result.exceptionOrNull()
                    // The toast shows the success value, which must be a String, or the formatted
                    // error.
                    Toast.makeText(
                        activity,
                        (if (error == null) result.getOrNull() else LuaScriptConfigActivity.formatError(error)) as String,
                        Toast.LENGTH_SHORT
                    ).show()
                    if (result.isSuccess) {
                        // With no saved binding the task returns here, before the draft save, the
                        // layout rebuild and the callback.
                        val snapshot = activity.readSavedBinding() ?: return
                        activity.controlCodeDraft = snapshot.controlCode
                        activity.controlCodeInput = null
                    }
                    activity.configEditor?.saveToDraft(activity.configValues)
                    activity.rebuildLayout()
                    // The optional callback in extra runs only after a successful result, once the
                    // layout has been rebuilt.
                    if (result.isSuccess) {
                        (extra as (() -> Any?)?)?.invoke()
                    }
                }
            }
            6 -> {
                val context = owner as Context?
                val apiClient = extra as DeviceApiClient
                val deviceId = payload as String
                // A null context fails at context!! inside the inner try and is logged like any
                // other failure. The outer finally clears the checking flag in every case.
                try {
                    try {
                        HotUpdateManager.checkUpdates(context!!, apiClient, deviceId, null, NoopCallback.INSTANCE)
                    } catch (e: Throwable) {
                        Logger.logErrorWithCause("Hot update check failed", e)
                    }
                } finally {
                    HotUpdateManager.checking.set(false)
                }
            }
        }
    }
}
