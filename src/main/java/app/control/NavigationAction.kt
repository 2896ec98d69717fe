/*
 * Runs one of four setup routines chosen by the kind code, each casting the receiver to its
 * matching screen or runner. Kind 0 builds the main screen's update panel, identity panel and
 * content container, subscribes to the home model's startup-check state, and then either starts or
 * replays the check. Kind 1 restarts the native Lua VM and throws if stopping or starting reports
 * false. Kind 2 builds the floating settings screen. Any other kind sets up a fullscreen script
 * configuration screen, pauses a running script and loads scripts on a background thread.
 */
package app.control

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import app.device.DeviceIdentityStore
import R.FloatingController
import app.license.StartupErrorScreen
import app.dranorel.LoadScriptsTask
import app.script.FloatingScriptManager
import app.script.LuaTestRunner
import app.script.ScriptState
import app.update.RuntimeLoader
import com.ixrelor.android.app.FreemanApplication
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.bridge.NativeBridge
import com.ixrelor.android.settings.FloatingSettingsActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.ScriptFlow

/**
 * The receiver must be the type its kind's branch expects, because each branch casts it and a
 * mismatch throws ClassCastException.
 */
class NavigationAction(private val kind: Int, private val receiver: Any) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = receiver as MainActivity
                val application = activity.application as FreemanApplication
                // A stored startup error takes priority and the error screen replaces all other
                // UI. homeUnavailable is set so that showPackageUpdate ignores any later state
                // updates for this activity.
                if (application.startupError != null) {
                    activity.homeUnavailable = true
                    StartupErrorScreen.showStartupError(activity, application.startupError!!)
                    return
                }
                // Without an account, nothing further is built.
                if (activity.loadAccount() == null) return

                var _updateMessage = activity.createLabel("", 15f)
                activity.updateMessage = _updateMessage

                var _updateProgress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                activity.updateProgress = _updateProgress

                // The retry button depends on whether a runtime was restored. With one, it offers
                // to restart and load that runtime (MainActivityAction kind 0); otherwise it
                // retries the update (kind 1).
                var _updateRetry = if (application.restoredRuntimeName != null) {
                    activity.createActionButton("重启并加载已恢复的运行包 " + application.restoredRuntimeName!!, MainActivityAction(activity, 0))
                } else {
                    activity.createActionButton("重试更新", MainActivityAction(activity, 1))
                }
                activity.updateRetry = _updateRetry

                // The panel starts hidden, and showPackageUpdate makes it visible when the first
                // state arrives.
                var _updatePanel = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(_updateMessage)
                    addView(_updateProgress)
                    addView(_updateRetry)
                    visibility = View.GONE
                }
                activity.updatePanel = _updatePanel

                var _identityPanel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                activity.identityPanel = _identityPanel

                var _rootContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity.dp(12), activity.dp(3), activity.dp(12), activity.dp(12))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                activity.rootContainer = _rootContainer

                // All three panels sit in one vertical column inside the scroll view, with the
                // update panel first, so update status stays above the identity and home content.
                var _scroll = ScrollView(activity).apply {
                    isFillViewport = true
                    isVerticalScrollBarEnabled = true
                    setBackgroundColor(-0xa070a)
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(_updatePanel)
                        addView(_identityPanel)
                        addView(_rootContainer)
                    })
                }
                activity.setContentView(_scroll)

                // The activity is the lifecycle owner, so states are delivered only while it is
                // started and the subscription ends on destroy. A value already held is delivered
                // on subscribe.
                activity.homeModel.state.observe(activity, FunctionObserver(PackageUpdateHandler(activity)))

                // This runs only if no state has been posted yet. A recorded startupCheck on the
                // application is replayed as a FailedState instead of checking again; otherwise a
                // fresh check starts.
                if (activity.homeModel.state.value == null) {
                    val startupCheck = application.startupCheck
                    if (startupCheck != null) {
                        activity.homeModel.mutableState.value = FailedState(startupCheck)
                    } else {
                        activity.homeModel.startCheck()
                    }
                }
                // When a runtime environment is already loaded, the identity panel is filled now
                // rather than after the update flow.
                if (RuntimeLoader.loadedRuntime?.environment != null) {
                    activity.loadIdentity()
                }
            }
            1 -> {
                // The cast only asserts the receiver type, since the work goes through
                // NativeBridge.
                receiver as LuaTestRunner
                // The old VM must stop before a new one is initialized. check throws
                // IllegalStateException with its message when a call returns false, and because of
                // && short-circuiting, start runs only if initialize succeeded.
                check(NativeBridge.stopGuarded()) { "换包时停止旧 Lua VM 失败" }
                check(NativeBridge.initialize() && NativeBridge.start()) { "换包时启动新 Lua VM 失败" }
            }
            2 -> {
                val activity2 = receiver as FloatingSettingsActivity
                val application2 = activity2.application as FreemanApplication
                // This is the same early exit as kind 0, but no flag is set on the activity.
                if (application2.startupError != null) {
                    StartupErrorScreen.showStartupError(activity2, application2.startupError!!)
                    return
                }
                // A null result from loadOrShowError ends setup before anything is attached or
                // built.
                if (StartupErrorScreen.loadOrShowError(activity2) == null) return

                // The runner is attached with the application context rather than the activity.
                LuaTestRunner.attach(activity2.applicationContext)

                var _rootContainer2 = LinearLayout(activity2).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity2.dpToPx(16), activity2.dpToPx(16), activity2.dpToPx(16), activity2.dpToPx(16))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                activity2.rootContainer = _rootContainer2
                // rootContainer is assigned and placed in the scroll view before buildUi is
                // called.
                activity2.setContentView(ScrollView(activity2).apply {
                    addView(_rootContainer2)
                })
                activity2.buildUi()
            }
            else -> {
                val activity3 = receiver as LuaScriptConfigActivity
                // The start time is taken before any setup work and passed to LoadScriptsTask.
                val startMs = SystemClock.elapsedRealtime()
                val application3 = activity3.application as FreemanApplication
                if (application3.startupError != null) {
                    // Unlike kind 2, this branch marks the activity finished before showing the
                    // error screen.
                    activity3.finished = true
                    StartupErrorScreen.showStartupError(activity3, application3.startupError!!)
                    return
                }
                if (activity3.getAccount() == null) return

                activity3.pendingResetDeviceId = DeviceIdentityStore(activity3).getPendingResetDeviceId()

                // The fullscreen flag plus the immersive-sticky flags hide the status and
                // navigation bars. The LAYOUT flags lay content out as if the bars were absent, so
                // it does not shift when they briefly reappear.
                activity3.window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                activity3.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                // The ?. call skips parking when getFloatingUi returns null.
                if (activity3.restoreFloatingBall) {
                    FloatingController.getFloatingUi()?.parkForConfiguration()
                }

                // The status is read once. resumePending records whether this screen paused a
                // running script, and only the RUNNING state triggers PAUSE.
                val statusState = FloatingScriptManager.currentStatus().state
                activity3.resumePending = statusState == ScriptState.RUNNING
                if (statusState == ScriptState.RUNNING) {
                    FloatingScriptManager.handleCommand(ScriptFlow.Command.PAUSE, null, false)
                }

                var _rootContainer3 = LinearLayout(activity3).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity3.dpToPx(6), activity3.dpToPx(6), activity3.dpToPx(6), activity3.dpToPx(6))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                activity3.rootContainer = _rootContainer3

                // The root container itself is the content view, filling the screen both ways, and
                // it shows a loading label first.
                activity3.setContentView(_rootContainer3)
                activity3.rootContainer.addView(
                    activity3.createTextView("正在加载配置...", 14f)
                )

                // Script loading runs on a named background thread so the UI thread is not blocked
                // while configuration loads.
                Thread(
                    LoadScriptsTask(activity3, startMs),
                    "freeman-script-config-loader"
                )
                .start()
            }
        }
    }
}
