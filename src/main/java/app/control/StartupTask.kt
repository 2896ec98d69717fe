/*
 * Runs one of two startup jobs selected by kind, and the secondary constructors set kind and fix
 * what flag and extra mean. Kind 0 finishes a root access request on MainActivity. It clears the
 * request flag, consumes forceRefresh and re-renders home. It then either runs the grant callback
 * or shows the root-denied guide. Kind 1 checks launch packages for the loaded script entry and
 * publishes ReadyState or FailedState into the view model's state.
 */
package app.control

import android.app.Application
import android.content.ContextWrapper
import app.common.CoreServices
import app.license.ErrorMessages
import app.script.ReportCallback
import app.script.ScriptEntries
import app.update.HotUpdateManager
import app.update.PendingPackageRecovery
import com.ixrelor.android.app.MainActivity
import com.ixrelor.core.api.PermissionGuide
import diagnostics.Logger

class StartupTask private constructor(
    val kind: Int,
    val flag: Boolean,
    val owner: ContextWrapper,
    val extra: Any?,
) : Runnable {
    constructor(activity: MainActivity, rootGranted: Boolean, onRootGranted: (() -> Unit)?) : this(
        0, rootGranted, activity, onRootGranted
    )

    constructor(manual: Boolean, application: Application, model: StartupUpdateViewModel) : this(
        1, manual, application, model
    )

    override fun run() {
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                activity.rootAccessRequested.set(false)
                // forceRefresh is read and reset before the lifecycle check, so it applies to this
                // one result even if the activity is finishing.
                val showGuide = activity.forceRefresh
                activity.forceRefresh = false
                if (!activity.isFinishing && !activity.isDestroyed && !activity.homeUnavailable) {
                    activity.renderHome()
                    // When flag is true, the callback runs and the root-denied guide is never
                    // shown.
                    if (flag) {
                        (extra as (() -> Any?)?)?.invoke()
                    } else if (showGuide) {
                        // The guide appears only when root was not granted and forceRefresh was
                        // set before this task ran.
                        CoreServices.current().permission(activity, PermissionGuide.ROOT_DENIED, GuideCallback(0))
                    }
                }
            }
            else -> {
                val application = owner as Application
                val model = extra as StartupUpdateViewModel
                try {
                    // Recovery is attempted only when flag is true; the warning is logged only
                    // if it recovered something.
                    if (flag && PendingPackageRecovery.recoverDamagedPending(application)) {
                        Logger.logWarn("手动重试已将无法解析的运行包指针保存至 pending.damaged.json")
                    }
                    // Runs whether or not recovery happened. Any Exception here or while loading
                    // the script entry sets FailedState instead of ReadyState.
                    HotUpdateManager.checkLaunchPackages(
                        application,
                        ScriptEntries.loadScriptEntry(application).scriptId,
                        ReportCallback(2, model)
                    )
                    // ReadyState is set only after checkLaunchPackages returns without throwing.
                    model.mutableState.value = ReadyState
                } catch (error: Exception) {
                    Logger.logErrorWithCause("App startup package check failed", error)
                    model.mutableState.value = FailedState(ErrorMessages.formatError(error))
                }
            }
        }
    }
}
