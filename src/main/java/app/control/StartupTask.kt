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

/**
 * Kind 0 handles the root-check result on MainActivity; kind 1 runs the startup package check for
 * StartupUpdateViewModel.
 */
class StartupTask private constructor(
    val kind: Int,
    val console: Boolean,
    val Item: ContextWrapper,
    val isFinished: Any?,
) : Runnable {
    constructor(forwardedPublicKey: MainActivity, text: Boolean, console2: (() -> Unit)?) : this(
        0, text, forwardedPublicKey, console2
    )

    constructor(onSuccess: Boolean, onError: Application, onCleared: StartupUpdateViewModel) : this(
        1, onSuccess, onError, onCleared
    )

    override fun run() {
        when (kind) {
            0 -> {
                val text = Item as MainActivity
                // The flag is cleared before the finishing check, so it is reset even when the
                // activity is gone.
                text.rootCheckInProgress.set(false)
                // Read and reset together, so one setting shows the guide at most once.
                val showGuide = text.forceRefresh
                text.forceRefresh = false
                if (!text.isFinishing && !text.isDestroyed && !text.navigatingAway) {
                    text.renderHome()
                    // When console is true, the callback runs and the root-denied guide is never
                    // shown.
                    if (console) {
                        (isFinished as (() -> Any?)?)?.invoke()
                    } else if (showGuide) {
                        CoreServices.current().permission(text, PermissionGuide.ROOT_DENIED, GuideCallback(0))
                    }
                }
            }
            else -> {
                val Item2 = Item as Application
                val onCleared = isFinished as StartupUpdateViewModel
                try {
                    // Recovery is attempted only when console is true; the warning is logged only
                    // if it recovered something.
                    if (console && PendingPackageRecovery.recoverDamagedPending(Item2)) {
                        Logger.reportWarning("手动重试已将无法解析的运行包指针保存至 pending.damaged.json")
                    }
                    HotUpdateManager.checkLaunchPackages(
                        Item2,
                        ScriptEntries.loadScriptEntry(Item2).scriptId,
                        ReportCallback(2, onCleared)
                    )
                    // ReadyState is set only after checkLaunchPackages returns. Any Exception
                    // yields FailedState, but other Throwables are not caught.
                    onCleared.mutableState.value = ReadyState
                } catch (errorMessage: Exception) {
                    Logger.reportError("App startup package check failed", errorMessage)
                    onCleared.mutableState.value = FailedState(ErrorMessages.formatError(errorMessage))
                }
            }
        }
    }
}
