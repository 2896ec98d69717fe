/*
 * Applies a Result produced on a background thread to MainActivity state on the UI thread, with
 * kind choosing which job's outcome is handled. Most branches first clear the in-progress flag
 * that let the background job start, then stop when the activity is finishing or destroyed.
 * User-facing text comes from the success value or from ErrorMessages.formatError. Several success
 * paths re-read the saved binding to refresh the device name and control code fields. The last
 * branch completes device identity setup: it starts the service, shows the floating bar and home
 * view, requests root, and starts the status and alias refreshes.
 */
package app.control

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.lifecycle.Lifecycle
import app.license.ErrorMessages
import app.device.DeviceBindingStatus
import R.FloatingController
import app.service.ServiceLauncher
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.service.DalbeRaService

class ResultPoster(val activity: MainActivity, val result: Any?, val kind: Int) : Runnable {
    override fun run() {
        // Every kind expects result to be a Result; any other value fails this cast.
        val outcome = result as Result<*>
        when (kind) {
            0 -> {
                // Kind 0 requires a failed Result: a success makes exceptionOrNull return null and
                // the !! throws.
                val error = outcome.exceptionOrNull()!!
                activity.statusMessage = "授权状态刷新失败：${ErrorMessages.formatError(error)}"
                activity.renderHome()
            }
            1 -> {
                activity.accountSynced.set(false)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val error = outcome.exceptionOrNull()
                    // On success the value must be a String; it becomes the account note shown on
                    // the home view.
                    activity.accountNote =
                        (if (error == null) outcome.getOrNull() else ErrorMessages.formatError(error)) as String
                    if (outcome.isSuccess) {
                        activity.aliasReadError = ""
                        // With no saved binding the branch returns here and skips renderHome.
                        val statusRecord = activity.readSavedBinding() ?: return
                        val deviceName = statusRecord.deviceName
                        activity.boundDeviceName = deviceName
                        activity.entryListView?.setText(deviceName)
                        activity.controlCodeInput?.setText(statusRecord.controlCode)
                    }
                    activity.renderHome()
                }
            }
            // Handles the default shared-control bind from BackgroundTask kind 0. Success shows a
            // fixed message and starts an activation status refresh after rendering.
            2 -> {
                activity.accountSynced.set(false)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val throwable = outcome.exceptionOrNull()
                    val message = if (throwable == null) {
                        "默认共享卡已绑定"
                    } else {
                        ErrorMessages.formatError(throwable)
                    }
                    activity.accountNote = message
                    activity.renderHome()
                    if (outcome.isSuccess) {
                        activity.refreshActivationStatus()
                    }
                }
            }
            3 -> {
                activity.accountSynced.set(false)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val throwable = outcome.exceptionOrNull()
                    activity.accountNote = (if (throwable == null) {
                        outcome.getOrNull()
                    } else {
                        ErrorMessages.formatError(throwable)
                    }) as String
                    if (outcome.isSuccess) {
                        activity.aliasReadError = ""
                        // The code field is filled only if its view exists; a missing saved
                        // binding then returns before renderHome.
                        val entryView = activity.controlCodeInput
                        if (entryView != null) {
                            val statusRecord = activity.readSavedBinding() ?: return
                            entryView.setText(statusRecord.controlCode)
                        }
                    }
                    activity.renderHome()
                }
            }
            4 -> {
                // Cleared even if the activity is gone. The compareAndSet in the identity branch
                // below needs it to be false before another alias refresh can start.
                activity.aliasRefreshInProgress.set(false)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val throwable = outcome.exceptionOrNull()
                    val message = if (throwable != null) {
                        "群控状态读取失败：${ErrorMessages.formatError(throwable)}"
                    } else {
                        null
                    }
                    // aliasReadError carries the error text here; a blank value hides
                    // aliasReadStatusView.
                    activity.aliasReadError = message ?: ""
                    // A success with no status gives "", a failure gives null. For example, bound
                    // alias "u1" followed by a failed read gives null, which differs from "u1", so
                    // the views are reset.
                    val deviceName = if (outcome.isSuccess) {
                        (outcome.getOrNull() as DeviceBindingStatus?)?.deviceName ?: ""
                    } else {
                        null
                    }
                    // A different bound alias invalidates the views built for the previous one.
                    if (deviceName != activity.boundDeviceName) {
                        activity.boundDeviceName = deviceName
                        activity.accountNote = ""
                        activity.entryListView = null
                        activity.controlCodeInput = null
                        activity.renderHome()
                    }
                    // Applied after the possible renderHome, so the newest error text and
                    // visibility are set last.
                    activity.aliasReadStatusView?.setText(activity.aliasReadError)
                    activity.aliasReadStatusView?.visibility =
                        if (activity.aliasReadError.isBlank()) View.GONE else View.VISIBLE
                    if (outcome.isSuccess) {
                        val statusRecord = activity.readSavedBinding()
                        if (statusRecord != null) {
                            val input = activity.controlCodeInput
                            val code = statusRecord.controlCode
                            // Only overwrite the input when the user has not edited it since the last refresh.
                            if (input != null && input.text.toString() == activity.lastControlCode &&
                                input.text.toString() != code
                            ) {
                                // Example: lastControlCode "A1", input "A1" and saved "B2" put
                                // "B2" in the input; an input edited to "X9" is kept.
                                input.setText(code)
                            }
                            // Recorded even when the input was kept, so later refreshes compare
                            // against the newest saved code.
                            activity.lastControlCode = code
                            // A blank code shows the "未设置" placeholder instead of an empty view.
                            activity.controlCodeView?.setText(if (code.isBlank()) "未设置" else code)
                        }
                    }
                }
            }
            else -> {
                // Identity setup result: skipped entirely when the activity is finishing,
                // destroyed or the home view is unavailable.
                if (!activity.isFinishing && !activity.isDestroyed && !activity.homeUnavailable) {
                    if (outcome.isSuccess) {
                        // Clears the identity panel and marks identity ready before the service is
                        // started.
                        activity.identityPanel.removeAllViews()
                        activity.identityReady = true
                        ServiceLauncher.startService(activity, Intent(activity, DalbeRaService::class.java))
                        // homeUnavailable is read again here, after the service start; the
                        // floating bar and home render need it to be false.
                        if (!activity.homeUnavailable) {
                            if (Settings.canDrawOverlays(activity)) {
                                FloatingController.showFloatingBar(activity)
                            }
                            activity.renderHome()
                        }
                        MainActivity.requestRootAccessSafely(activity, null, 2)
                        // Status and alias refreshes run only while the activity is at least
                        // RESUMED. compareAndSet stops a second alias thread from starting while
                        // one is in flight, and ResultPoster kind 4 clears the flag.
                        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            activity.refreshActivationStatus()
                            if (activity.aliasRefreshInProgress.compareAndSet(false, true)) {
                                Thread(ActivityTask(activity, 2), "freeman-home-alias-refresh").start()
                            }
                        }
                    }
                    // Success and failure are exclusive, so only one block runs. A failure
                    // replaces the panel with an error label and a retry button wired to
                    // MainActivityAction kind 2.
                    val error = outcome.exceptionOrNull()
                    if (error != null) {
                        val panel = activity.identityPanel
                        panel.removeAllViews()
                        panel.addView(
                            activity.createLabel("设备身份初始化失败：" + ErrorMessages.formatError(error), 16.0f)
                        )
                        panel.addView(activity.createActionButton("重新读取设备号", MainActivityAction(activity, 2)))
                    }
                }
            }
        }
    }
}
