/*
 * Runs the app's home screen. onCreate hands setup to NavigationAction kind 0. initHome then
 * starts the host service at once when a stored device id is registered or bound; otherwise it
 * reads and registers the id in the background through loadIdentity. renderHome rebuilds the home
 * from loadAccount's Snapshot plus runtime, script and root state, and keeps the returned input
 * views so later renders can carry over typed text. Background threads for root access, identity,
 * licence status and alias sync report back through runOnUiThread, with atomic flags keeping each
 * to one run at a time.
 */
package com.ixrelor.android.app

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import app.dranorel.Snapshot
import app.control.AccountActionHandler
import app.control.FailedState
import app.control.LicenseStatusTask
import app.control.MainActivityAction
import app.control.NavigationAction
import app.control.ReadyState
import app.control.ResultPoster
import app.control.StartupTask
import app.device.DeviceApiClient
import app.device.ServerSettings
import app.license.DeviceCommandHandler
import app.device.DeviceBindingStatus
import app.control.StartupUpdateViewModel
import app.device.DeviceIdentityStore
import R.FloatingController
import app.license.AccountSupport
import app.license.ErrorMessages
import app.license.ProcessRestarter
import app.license.RuntimeReadyGate
import app.license.StartupErrorScreen
import app.script.FloatingScriptManager
import app.script.ScriptEntries
import app.service.ServiceLauncher
import app.update.HotUpdateManager
import app.update.RuntimeLoader
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.service.DalbeRaService
import com.ixrelor.core.api.HomeState
import com.ixrelor.core.api.PermissionGuide
import com.ixrelor.core.api.ScriptFlow
import diagnostics.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 主 Activity：首页、设备身份与脚本启动入口。
 */
class MainActivity : ComponentActivity() {
    /**
     * Latched true by loadAccount once no Snapshot can be loaded. From then on, rendering, the
     * resume work and restarts are skipped.
     */
    var homeUnavailable = false
    /**
     * Set by initHome when an existing identity starts the host service. Until then onResume does
     * nothing, and renderHome passes an empty device id.
     */
    var hostServiceStarted = false
    /**
     * Consumed by onRestart to skip one startup check. onResume also clears it, so it only covers
     * the restart directly after it is set.
     */
    var suppressRestart = false

    var controlCodeInput: EditText? = null
    var deviceNameInput: EditText? = null
    /**
     * Values from the previous render's Snapshot; renderHome compares the input text with them to
     * tell a user edit from stale text.
     */
    var lastDeviceName: String? = null
    var lastControlCode: String? = null
    var statusMessage: String? = null
    var accountNote: String = ""
    var aliasReadError: String = ""
    var aliasReadStatusView: TextView? = null
    var aliasValueView: TextView? = null
    lateinit var rootContainer: LinearLayout
    var licenseKeyInput: EditText? = null
    var accountLabel: String = ""

    /**
     * True while a root request thread runs. It blocks a second request and makes renderHome pass
     * the root state as null.
     */
    val rootAccessRequested = AtomicBoolean(false)

    var forceRefresh = false

    /**
     * licenseActivating and statusRefreshInProgress both return this same object, and every render
     * passes its value into the account state.
     */
    val licenseChecked = AtomicBoolean(false)
    val aliasRefreshStarted = AtomicBoolean(false)
    val accountSynced = AtomicBoolean(false)
    val accountSyncAttempts = AtomicInteger(0)
    /**
     * Keeps checkLicenseStatus to one task at a time; the shown code resets it only when the
     * device is not registered.
     */
    val licenseStatusStarted = AtomicBoolean(false)

    var footerContainer: LinearLayout? = null
    var versionLabel: TextView? = null
    var progressBar: ProgressBar? = null
    var actionButton: Button? = null
    lateinit var identityPanel: LinearLayout
    /**
     * Its state gates onPostResume and onRestart: both act only at ReadyState.
     */
    val homeModel: StartupUpdateViewModel by viewModels()

    // The startup package check panel above the home (NavigationAction kind 0, PackageUpdateHandler).
    lateinit var updatePanel: LinearLayout
    lateinit var updateProgress: ProgressBar
    lateinit var updateMessage: TextView
    lateinit var updateRetry: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The home's setup is NavigationAction kind 0: a startup error screen, or the update panel,
        // the startup check, then the identity.
        NavigationAction(0, this).invoke()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs only after setup built the root container and startup reached ReadyState.
        // restartHome then restarts the process only if no runtime environment is loaded.
        if (!::rootContainer.isInitialized || homeUnavailable || homeModel.state.value != ReadyState) return
        restartHome()
    }

    override fun onRestart() {
        super.onRestart()
        // One restart is skipped after overlayPermissionRequested was set, and the flag is cleared
        // so the next restart checks again.
        if (suppressRestart) {
            suppressRestart = false
            return
        }
        if (!::rootContainer.isInitialized || homeUnavailable) return

        val runtime = RuntimeLoader.loadedRuntime
        // Without a loaded runtime environment, no startup check is started here.
        runtime?.environment ?: return

        if (homeModel.state.value != ReadyState) return
        // Re-runs the startup check each time the activity comes back in ReadyState with a runtime
        // environment loaded.
        homeModel.startCheck()
    }

    override fun onResume() {
        super.onResume()
        suppressRestart = false
        // Nothing is done before initHome has started the host service.
        if (!hostServiceStarted) return
        // A null Snapshot latches homeUnavailable and ends the resume here, so the licence check
        // and alias sync are skipped too.
        loadAccount() ?: return
        if (!homeUnavailable) {
            if (Settings.canDrawOverlays(this)) {
                FloatingController.showFloatingBar(this)
            }
            renderHome()
        }
        checkLicenseStatus()
        // The alias sync runs once per activity instance. The finally block re-renders on success
        // and on failure alike, unless the activity is finishing.
        if (aliasRefreshStarted.compareAndSet(false, true)) {
            Thread({
                try {
                    val script = ScriptEntries.loadScriptEntry(this)
                    val componentId = HotUpdateManager.scriptComponentId(script.scriptId)
                    HotUpdateManager.syncKnownComponent(this, componentId)
                } catch (e: Exception) {
                    Logger.logErrorWithCause("Failed to sync alias manifest", e)
                } finally {
                    runOnUiThread {
                        if (!isFinishing) {
                            renderHome()
                        }
                    }
                }
            }, "sample-home-alias-refresh").start()
        }
    }

    /**
     * Builds a full-width compact button. Zeroing the minimum sizes lets only the 6dp/8dp padding
     * and the text decide its size; it sits on a rounded 14dp background, 4dp below the previous
     * view.
     */
    fun createActionButton(text: String, onClick: () -> Unit): Button {
        val button = Button(this)
        button.text = text
        button.textSize = 12f
        button.setTextColor(0xFF1F6B48.toInt())
        val background = GradientDrawable()
        background.setColor(0xFFEAF3ED.toInt())
        background.cornerRadius = dp(14).toFloat()
        button.background = background
        button.minimumHeight = 0
        button.minHeight = 0
        button.minWidth = 0
        button.minimumWidth = 0
        button.setPadding(dp(8), dp(6), dp(8), dp(6))
        button.setOnClickListener { onClick() }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = dp(4)
        button.layoutParams = params
        return button
    }

    fun createLabel(text: String, size: Float): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.gravity = Gravity.START
        return view
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(14) is 38.5, returned as 38.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * 已有设备身份时启动宿主服务并进入首页，否则在后台读取设备号。
     */
    fun initHome() {
        val deviceStore = DeviceIdentityStore(this)
        val storedDeviceId = deviceStore.readStoredDeviceId()
        // A stored id counts as ready when it is registered or has a non-blank control code. Only
        // then is the host service started without the background read.
        if (storedDeviceId != null && (deviceStore.isRegistered() || deviceStore.getControlCode().isNotBlank())) {
            hostServiceStarted = true
            ServiceLauncher.startForegroundService(this, Intent(this, DalbeRaService::class.java))
            if (!homeUnavailable) {
                if (Settings.canDrawOverlays(this)) {
                    FloatingController.showFloatingBar(this)
                }
                renderHome()
            }
            // Passing false means no extra render before the request, since the home was just
            // drawn above.
            startRootAccess(false)
            return
        }
        // Rendered before the identity is ready, so the account state gets an empty device id. The
        // identity panel is then replaced by a loading label.
        renderHome()
        identityPanel.removeAllViews()
        identityPanel.addView(createLabel("\u6b63\u5728\u8bfb\u53d6\u8bbe\u5907\u53f7\u2026", 16f))
        Thread({
            // 读取设备号
            deviceStore.getDeviceId()
            // A read id is not yet registered; loadIdentity registers it before the home opens.
            runOnUiThread {
                if (!isFinishing) {
                    loadIdentity()
                }
            }
        }, "sample-home-identity").start()
    }

    // ── 主页渲染 ────────────────────────────────────────────

    fun renderHome() {
        val deviceStore = DeviceIdentityStore(this)
        val snapshot = loadAccount() ?: return
        // Typed text wins only when it differs from the last Snapshot value. With last code A,
        // input B keeps B; input A with a new Snapshot code C shows C. A missing input view also
        // falls back to the Snapshot.
        val uiControlCode = controlCodeInput?.text?.toString()?.takeIf { it != lastControlCode } ?: snapshot.controlCode
        // Updated after the comparison, so the next render compares against this Snapshot.
        lastControlCode = snapshot.controlCode
        val uiDeviceName = deviceNameInput?.text?.toString()?.takeIf { it != lastDeviceName } ?: snapshot.deviceName
        lastDeviceName = snapshot.deviceName
        // The licence key has no Snapshot value, so only the typed text is carried over, or an
        // empty string before the view exists.
        val uiLicenseKey = licenseKeyInput?.text?.toString().orEmpty()

        val script = ScriptEntries.loadScriptEntry(this)
        val componentId = HotUpdateManager.scriptComponentId(script.scriptId)
        // rootAccess is null while a request thread runs. Script and runtime versions, current and
        // pending, come from HotUpdateManager for the script's component id and for runtime-env.
        val home = HomeState(
            hostVersion = "1.0.91\uff0891\uff09",
            overlayAllowed = Settings.canDrawOverlays(this),
            ballShowing = FloatingController.isBallShowing(),
            rootAccess = if (rootAccessRequested.get()) null else HostPlatformBridge.rootAccessState(),
            scriptId = script.scriptId,
            scriptVersion = HotUpdateManager.getCurrentVersionName(this, componentId),
            pendingScriptVersion = HotUpdateManager.getPendingVersionName(this, componentId),
            runtimeVersion = HotUpdateManager.getCurrentVersionName(this, "runtime-env"),
            pendingRuntimeVersion = HotUpdateManager.getPendingVersionName(this, "runtime-env")
        )
        // The device id is read only once the host service was started; before that an empty
        // string is passed.
        val account = AccountSupport.buildAccountState(
            deviceStore,
            snapshot.deviceName,
            uiDeviceName,
            uiControlCode,
            uiLicenseKey,
            statusMessage,
            accountSynced.get(),
            licenseChecked.get(),
            false,
            false,
            accountLabel,
            accountNote,
            aliasReadError,
            if (hostServiceStarted) deviceStore.getDeviceId() else ""
        )
        val ui = AccountSupport.getAccountUi()
        // The account UI builds the home into rootContainer and returns the input views used to
        // carry text into the next render.
        val views = ui.home(this, rootContainer, home, account, AccountActionHandler(this))

        // These replace the previous render's references, so activationCodeView and the
        // comparisons above see the latest views.
        licenseKeyInput = views.licenseKeyInput
        controlCodeInput = views.controlCodeInput
        deviceNameInput = views.deviceNameInput
        aliasReadStatusView = views.aliasReadStatusView
        aliasValueView = views.aliasValueView
    }

    /**
     * Returns true only when overlays are allowed and the floating ball is showing. Each failing
     * case shows its guide and returns false.
     */
    fun checkPermissions(): Boolean {
        if (!Settings.canDrawOverlays(this)) {
            AccountSupport.getAccountUi().permission(this, PermissionGuide.OVERLAY_PERMISSION) {
                // The guide's action opens the overlay settings screen for this package.
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
            return false
        }
        if (FloatingController.isBallShowing()) {
            return true
        }
        // A hidden ball only gets the guide, with an empty action.
        AccountSupport.getAccountUi().permission(this, PermissionGuide.BALL_HIDDEN) { }
        return false
    }

    fun startRootAccess(forceRefresh: Boolean = true, action: MainActivityAction? = null) {
        if (forceRefresh) {
            this.forceRefresh = true
        }
        // Only one request runs at a time. A call made while one is pending returns at once: its
        // action is not run, and its forceRefresh only sets the field.
        if (!rootAccessRequested.compareAndSet(false, true)) {
            return
        }
        if (forceRefresh) {
            // Renders while the flag is set, so the home gets a null root state.
            renderHome()
        }
        Thread({
            HostPlatformBridge.requestRootAccess(true)
            // The flag is cleared before the action and the final render, so the render shows the
            // new root state. The action is handed to the UI thread from here.
            rootAccessRequested.set(false)
            // run() is called on this worker thread, after the flag is cleared and before
            // StartupTask is posted.
            action?.run()
            runOnUiThread {
                if (!isFinishing) {
                    // StartupTask gets true only when the root state reads exactly true; null and
                    // false both pass false.
                    StartupTask(this, HostPlatformBridge.rootAccessState() == true, null).run()
                }
            }
        }, "sample-home-root-access").start()
    }

    fun restartHome() {
        if (isFinishing) return
        // Only a missing runtime environment leads to a process restart; when one is loaded,
        // nothing happens.
        if (RuntimeLoader.loadedRuntime?.environment == null) {
            try {
                ProcessRestarter.restartApp(this)
            } catch (exception: Exception) {
                Logger.logErrorWithCause("Cannot restart home to load runtime package", exception)
                // The failure text joins two lines: the application's startupCheck, dropped when
                // null, and a fixed prefix followed by the error description.
                homeModel.setStartupState(FailedState(listOfNotNull(
                    (application as FreemanApplication).startupCheck,
                    "\u6253\u5f00\u9996\u9875\u5931\u8d25\uff1a" + ErrorMessages.describeError(exception)
                ).joinToString("\n")))
            }
        }
    }

    fun loadAccount(): Snapshot? {
        // Once latched, later calls return null without loading again.
        if (homeUnavailable) return null
        val snapshot = StartupErrorScreen.loadOrShowError(this)
        if (snapshot == null) {
            homeUnavailable = true
        }
        return snapshot
    }

    fun checkLicenseStatus() {
        if (!licenseStatusStarted.compareAndSet(false, true)) return
        val store = DeviceIdentityStore(applicationContext)
        val currentDeviceId = store.getDeviceId()
        val licenseKey = store.getLicenseKey()
        if (!store.isRegistered()) {
            // Cleared so a later resume or refreshActivationStatus can try again once the device
            // is registered.
            licenseStatusStarted.set(false)
            return
        }
        Thread(LicenseStatusTask(this, currentDeviceId, store, licenseKey), "sample-home-license-status").start()
    }

    fun startScript() {
        if (!checkPermissions()) return
        val rootAccess = HostPlatformBridge.rootAccessState()

        // Root must read exactly true. Both null and false show the root guide, whose action
        // starts a forced root request.
        if (rootAccess != true) {
            AccountSupport.getAccountUi().permission(this, PermissionGuide.ROOT_PERMISSION) {
                startRootAccess()
            }
            return
        }

        // Starts the script, keeps the floating bar up and closes the home.
        FloatingScriptManager.handleCommand(ScriptFlow.Command.START, applicationContext, true)
        FloatingController.showFloatingBar(this)
        finish()
    }

    // ── Identity panel ──────────

    /**
     * Reads or creates the device id in the background and, like initHome, counts it as ready once
     * the device is registered or bound; an unregistered one is registered first. ResultPoster
     * kind 5 then starts the host service and opens the home, or offers 重新读取设备号.
     */
    fun loadIdentity() {
        identityPanel.removeAllViews()
        identityPanel.addView(createLabel("\u6b63\u5728\u8bfb\u53d6\u8bbe\u5907\u53f7\u2026", 16f))
        Thread({
            // runCatching keeps a read or registration failure as the result, so the failure is
            // posted rather than ending the thread.
            val result = runCatching {
                val store = DeviceIdentityStore(applicationContext)
                val deviceId = store.getDeviceId()
                // Registration happens only when the device is neither registered nor bound by a
                // control code. The registered id then replaces the one just read.
                if (!store.isRegistered() && store.getControlCode().isBlank()) {
                    DeviceCommandHandler(applicationContext, store)
                        .register(DeviceApiClient(ServerSettings.getBaseUrl(applicationContext)))
                        .deviceId
                } else {
                    deviceId
                }
            }
            // ResultPoster kind 5 gets both success and failure, on the UI thread.
            runOnUiThread(ResultPoster(this, result, 5))
        }, "freeman-home-identity").start()
    }

    fun refreshActivationStatus() = checkLicenseStatus()

    /** The binding saved in the settings (code and alias), or null while none is bound. */
    fun readSavedBinding(): DeviceBindingStatus? =
        loadAccount()?.takeIf { it.controlCode.isNotBlank() }?.let { DeviceBindingStatus(it.controlCode, it.deviceName) }

    /** The identity is ready once it was read and the host service started. */
    var identityReady: Boolean
        get() = hostServiceStarted
        set(value) {
            hostServiceStarted = value
        }

    /**
     * Same value as identityReady, read-only.
     */
    val deviceIdentityReady: Boolean get() = hostServiceStarted

    /** Busy while a licence activation runs. */
    val licenseActivating: AtomicBoolean get() = licenseChecked

    /**
     * Returns the same AtomicBoolean as licenseActivating, so a change through either shows in
     * both.
     */
    val statusRefreshInProgress: AtomicBoolean get() = licenseChecked

    /** Busy while the group-control status is read. */
    val aliasRefreshInProgress = AtomicBoolean(false)

    /** Set when the overlay permission screen was opened, so the return skips one restart. */
    var overlayPermissionRequested: Boolean
        get() = suppressRestart
        set(value) {
            suppressRestart = value
        }

    /**
     * The licence key field from the latest render, null before the first.
     */
    val activationCodeView: EditText? get() = licenseKeyInput

    /** The binding's alias as last read; null while unknown. */
    var boundDeviceName: String? = null

    // Views a fuller home may build for the bound group and code. AccountScreen builds neither, so
    // they stay null like the unset AccountViews references.
    var entryListView: TextView? = null
    var controlCodeView: TextView? = null

    companion object {
        /**
         * Mode 1 is a root request the user asked for: a refusal shows the denied guide. Mode 2
         * warms root up quietly once the identity is ready. The action runs after the request.
         */
        fun requestRootAccessSafely(activity: MainActivity, action: MainActivityAction?, mode: Int) {
            // Only mode 1 forces a render before the request; every other mode, 2 included, passes
            // false. While a request is already pending, the action is dropped.
            activity.startRootAccess(mode == 1, action)
        }
    }
}
