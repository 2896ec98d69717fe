/*
 * Shows a fullscreen script-configuration screen with two columns: scrolling page content on the
 * left, and on the right a tab strip of config pages above Cancel and Save buttons. rebuildLayout
 * builds the whole view tree from the activity's fields, such as page drafts, text drafts and busy
 * flags, and is called again after state changes such as a tab switch or the start of an alias
 * save. The "freeman_auth" page shows account and licence views from AccountSupport, and every
 * other page shows a runtime config editor that writes into the shared configValues map. Alias and
 * licence refreshes and alias saves run on background threads, and flags stop a second one from
 * starting while the first is running. getAccount gates most steps: once it returns null, the
 * activity stays finished and later calls do nothing.
 */
package com.ixrelor.android.settings

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import app.control.AccountActionHandler
import app.control.NavigationAction
import app.device.AuthCheckResult
import app.device.DeviceBindingStatus
import app.device.DeviceCommandTask
import app.device.DeviceIdentityStore
import app.device.HeartbeatManager
import R.FloatingController
import app.license.AccountSupport
import app.license.ErrorMessages
import app.license.RuntimeReadyGate
import app.license.ScriptConfigLoader
import app.license.StartupErrorScreen
import app.dranorel.ActivityTaskLambda
import app.dranorel.ConfigActionTask
import app.dranorel.LicenseFormatter
import app.dranorel.Snapshot
import app.script.FloatingScriptManager
import app.script.ScriptConfigStore
import app.update.RuntimeLoader
import com.ixrelor.core.api.AccountState
import com.ixrelor.core.api.AccountViews
import com.ixrelor.core.api.ConfigPage
import com.ixrelor.core.api.LicenseResult
import com.ixrelor.core.api.RuntimeEnvironment
import com.ixrelor.core.api.ScriptFlow
import diagnostics.Logger

/**
 * Activity that edits per-page script settings and the account binding, then writes the config and
 * resumes the script when the user saves.
 */
class LuaScriptConfigActivity : ComponentActivity() {

    /**
     * Bundle keys under which onSaveInstanceState stores the floating-ball flag and the open tab,
     * so onCreate can restore them.
     */
    companion object {
        private const val EXTRA_RESTORE_FLOATING_BALL = "restore_floating_ball"
        private const val EXTRA_SELECTED_PAGE_INDEX = "selected_page_index"

        /**
         * Prefixes the described error with "操作失败：". The config-page and save-failure messages add
         * their own prefix in front of this one.
         */
        fun formatError(error: Throwable): String {
            return "操作失败：${ErrorMessages.describeError(error)}"
        }

        /**
         * Copies the check result into a LicenseResult, formatting the expiry time through
         * ErrorMessages, and lets the account UI render it as text.
         */
        fun formatLicenseResult(result: AuthCheckResult): String {
            return AccountSupport.getAccountUi().licenseResult(
                LicenseResult(
                    result.valid,
                    result.licenseKey,
                    result.status,
                    result.usedDevices,
                    result.maxDevices,
                    ErrorMessages.formatExpireTime(result.expireTime)
                )
            )
        }

        fun buildLicenseResult(result: AuthCheckResult): String = formatLicenseResult(result)
    }

    lateinit var rootContainer: LinearLayout
    lateinit var tabContainer: LinearLayout
    lateinit var contentContainer: LinearLayout
    /**
     * Editor of the non-auth page now on screen. Each rebuild sets it to null and replaces it only
     * when the editor loads, so saveToDraft only ever reaches the page that is visible.
     */
    var configEditor: RuntimeEnvironment.ConfigEditor? = null
    /**
     * Index into configPages. If it is out of range, rebuildLayout draws the tabs and buttons but
     * leaves the content area empty.
     */
    var selectedPageIndex = 0
    var configPages: List<ConfigPage> = emptyList()
    /**
     * Values for all pages, kept in insertion order. Editors flush into it on tab switch, state
     * save and Save, so unsaved edits survive a page change.
     */
    val configValues = linkedMapOf<String, String>()
    /**
     * Text copied out of the account inputs before each rebuild drops those views. The new views
     * are then seeded with it through buildAccountState.
     */
    var licenseKeyDraft: String = ""
    /**
     * Read again on every rebuild. When it is not blank, it becomes the pending-reset flag passed
     * into AccountState.
     */
    var pendingResetDeviceId: String = ""
    var statusMessage: String = ""
    /**
     * refreshLicenseStatus compares this with the current device id, and skips the server refresh
     * when they match.
     */
    var lastLicenseState: String = ""
    var accountNote: String = ""
    /**
     * When true, resumeScriptFlow sends RESUME one time and then clears it. It is also cleared
     * when the account cannot be read.
     */
    var resumePending = false
    /**
     * Set when the activity is created, and kept across recreation. onDestroy and saveAndExit use
     * it to bring the floating controller back.
     */
    var restoreFloatingBall = false
    var licenseKeyInput: EditText? = null
    /**
     * While true, the Save button is disabled, and saveAlias and refreshLicenseStatus return
     * without doing anything.
     */
    var configBusy = false
    var controlCodeInput: EditText? = null
    var controlCodeDraft: String? = null
    var deviceNameInput: EditText? = null
    var deviceNameDraft: String? = null
    /**
     * The account's device name at the previous rebuild. Comparing the draft with it tells whether
     * the user edited the name.
     */
    var lastDeviceName: String? = null
    /**
     * Set by saveAlias before its thread starts. It disables Save and is passed into AccountState.
     */
    var saving = false
    /**
     * Stays true once getAccount fails, which turns most later calls into no-ops.
     */
    var finished = false
    var aliasRefreshing = false
    var licenseRefreshing = false
    var accountViews: AccountViews? = null
    /**
     * When set, it is shown at the top of the layout, and saveAndExit fails with it as the toast
     * text whenever a runtime is loaded.
     */
    @JvmField var errorMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the saved flag wins. On a fresh start it records whether the floating bar
        // is visible right now.
        restoreFloatingBall = savedInstanceState?.getBoolean(EXTRA_RESTORE_FLOATING_BALL)
            ?: FloatingController.isFloatingBarVisible()
        selectedPageIndex = savedInstanceState?.getInt(EXTRA_SELECTED_PAGE_INDEX) ?: 0
        // All further setup is left to RuntimeReadyGate.
        RuntimeReadyGate.requireRuntimeReady(this, NavigationAction(3, this))
    }

    override fun onDestroy() {
        // Runs only when the layout was built, the activity is really finishing (not being
        // recreated) and the account is still readable. The floating-ball restore happens only
        // inside that same check.
        if (::rootContainer.isInitialized && isFinishing && getAccount() != null) {
            resumeScriptFlow()
        if (restoreFloatingBall) {
            // Cleared before restoring, so the restore cannot run twice.
            restoreFloatingBall = false
            FloatingController.getFloatingUi()?.restoreAfterConfiguration()
            if (!FloatingController.isFloatingBarVisible()) {
                FloatingController.showFloatingBar(applicationContext)
            }
        }
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh until the layout exists and pages have loaded. refreshAliasAsync also
        // returns unless the auth page is selected.
        if (!::rootContainer.isInitialized || getAccount() == null) return
        if (configPages.isNotEmpty()) {
            refreshAliasAsync()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Flushes the visible editor into configValues first. Only the tab index and the floating
        // flag go into the bundle.
        configEditor?.saveToDraft(configValues)
        outState.putInt(EXTRA_SELECTED_PAGE_INDEX, selectedPageIndex)
        outState.putBoolean(EXTRA_RESTORE_FLOATING_BALL, restoreFloatingBall)
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Keep the settings screen in immersive fullscreen
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // Immersive sticky lets a swipe show the bars for a moment before they hide again. The
            // LAYOUT_ flags lay content out as if the bars were hidden, so the view does not jump
            // when they appear.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    fun describeAuthResult(result: AuthCheckResult): String {
        // Falls back to the single message when the list is empty. Otherwise each entry is
        // formatted by LicenseFormatter.detailFormat, one per line.
        return if (result.messages.isEmpty()) {
            result.message
        } else {
            result.messages.joinToString("\n", transform = LicenseFormatter.detailFormat)
        }
    }

    /**
     * Styling depends on the label: "保存" gets a filled teal look with white text, and every other
     * label gets white with a teal border. Callers shrink the 38dp height to 32dp.
     */
    fun createButton(label: String, onClick: () -> Unit): Button {
        return Button(this).apply {
            text = label
            textSize = 12f
            setTextColor(if (label == "保存") 0xFFFFFFFF.toInt() else 0xFF00796B.toInt())
            background = if (label == "保存") {
                createRoundedBackground(0xFF009688.toInt(), 0xFF008577.toInt())
            } else {
                createRoundedBackground(0xFFFFFFFF.toInt(), 0xFF009688.toInt())
            }
            isAllCaps = false
            minHeight = dpToPx(38)
            minimumHeight = dpToPx(38)
            minWidth = 0
            minimumWidth = 0
            setPadding(0, 0, 0, 0)
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(dpToPx(60), dpToPx(38)).apply {
                gravity = Gravity.END
                bottomMargin = dpToPx(6)
            }
        }
    }

    fun createTextView(value: String, size: Float): TextView {
        return TextView(this).apply {
            text = value
            textSize = size
            setTextColor(0xFF212121.toInt())
            gravity = Gravity.START
            setPadding(0, dpToPx(2), 0, dpToPx(2))
        }
    }

    /**
     * Truncates toward zero. With density 2.75, 38dp becomes 104.5, which truncates to 104px.
     */
    fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Corners of 4dp and a 1dp stroke, both scaled with dpToPx.
     */
    fun createRoundedBackground(fillColor: Int, strokeColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = dpToPx(4).toFloat()
            setStroke(dpToPx(1), strokeColor)
        }
    }

    /**
     * Once loading fails, the resume and floating-ball restore are cancelled, and later calls
     * return null without trying again.
     */
    fun getAccount(): Snapshot? {
        if (finished) return null
        val account = StartupErrorScreen.loadOrShowError(this)
        if (account == null) {
            finished = true
            resumePending = false
            restoreFloatingBall = false
        }
        return account
    }

    fun rebuildLayout() {
        if (finished) return
        // The current text of each input is copied into its draft, because the removeAllViews call
        // below discards those views.
        pendingResetDeviceId = DeviceIdentityStore(this).getPendingResetDeviceId()
        licenseKeyInput?.let { licenseKeyDraft = it.text.toString() }
        licenseKeyInput = null
        controlCodeInput?.let { controlCodeDraft = it.text.toString() }
        controlCodeInput = null
        deviceNameInput?.let { deviceNameDraft = it.text.toString() }
        deviceNameInput = null
        val account = getAccount() ?: return
        // For example, if the previous name was "A" and the draft is "A", a new account name "B"
        // replaces the draft. A draft of "X" is kept.
        val nextDeviceName = account.deviceName
        val previousDeviceName = lastDeviceName
        // Follow the account's device name unless the user edited it
        if (deviceNameDraft == null || deviceNameDraft == previousDeviceName) {
            deviceNameDraft = nextDeviceName
        }
        lastDeviceName = nextDeviceName
        rootContainer.removeAllViews()
        if (errorMessage != null) {
            rootContainer.addView(createTextView(errorMessage!!, 13f))
        }
        // Cleared so that no call reaches an editor or account views that are no longer on screen.
        configEditor = null
        accountViews = null

        // Weight 1 with zero height lets the body fill whatever height the error text leaves.
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        // Takes all the width left after the 80dp side column.
        val wrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
        }
        contentContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dpToPx(8))
        }
        val contentScroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            addView(contentContainer)
        }
        wrapper.addView(contentScroll)
        body.addView(wrapper)

        val sideColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(3), 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(80),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        tabContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val tabsScroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(tabContainer)
        }
        // The tab list gets the spare height, and the action buttons sit at their natural height
        // below it.
        sideColumn.addView(
            tabsScroll,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        val actionColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM or Gravity.END
            setPadding(0, dpToPx(4), 0, 0)
        }
        actionColumn.addView(createButton("取消") { finish() }.apply {
            minHeight = dpToPx(32)
            minimumHeight = dpToPx(32)
            layoutParams = LinearLayout.LayoutParams(dpToPx(60), dpToPx(32)).apply {
                gravity = Gravity.END
                bottomMargin = dpToPx(4)
            }
        })
        actionColumn.addView(createButton("保存") { saveAndExit() }.apply {
            // The enabled state is fixed when the button is built, so it only changes on the next
            // rebuildLayout.
            isEnabled = !saving && !configBusy
            minHeight = dpToPx(32)
            minimumHeight = dpToPx(32)
            layoutParams = LinearLayout.LayoutParams(dpToPx(60), dpToPx(32)).apply {
                gravity = Gravity.END
                bottomMargin = dpToPx(4)
            }
        })
        sideColumn.addView(actionColumn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        body.addView(sideColumn)
        rootContainer.addView(body)

        // The selected tab gets a "● " prefix, bold type and blue colours. Tapping it again does
        // nothing, while tapping any other tab flushes the editor and rebuilds.
        configPages.forEachIndexed { index, page ->
            val selected = index == selectedPageIndex
            val tab = TextView(this).apply {
                text = if (selected) "● ${page.title}" else page.title
                textSize = 8.5f
                gravity = Gravity.CENTER
                includeFontPadding = false
                typeface = if (selected) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
                setPadding(0, 0, 0, 0)
                background = createRoundedBackground(
                    if (selected) 0xFFE2F0FF.toInt() else 0xFFE0E0E0.toInt(),
                    if (selected) 0xFF3585D6.toInt() else 0xFFC9C9C9.toInt()
                )
                setOnClickListener {
                    if (selectedPageIndex != index) {
                        configEditor?.saveToDraft(configValues)
                        selectedPageIndex = index
                        rebuildLayout()
                    }
                }
            }
            tabContainer.addView(tab, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(20)
            ).apply { bottomMargin = dpToPx(1) })
        }

        // An empty page list or a stale index ends the build here, leaving only tabs and buttons.
        val page = configPages.getOrNull(selectedPageIndex) ?: return
        if (page.functionName == "freeman_auth") {
            // A null state means the account could not be read, and the content stays empty. The
            // input references are taken from the account views so the next rebuild can copy their
            // drafts.
            buildAccountState()?.let { state ->
                accountViews = AccountSupport.getAccountUi().authorization(
                    this,
                    contentContainer,
                    state,
                    AccountActionHandler(this, 1)
                )
                licenseKeyInput = accountViews?.licenseKeyInput
                controlCodeInput = accountViews?.controlCodeInput
                deviceNameInput = accountViews?.deviceNameInput
                // Runs after accountViews is set, so its refreshAuthorization call updates these
                // new views.
                refreshLicenseStatus()
            }
        } else {
            try {
                // A missing runtime or a null page definition throws here. The catch shows the
                // failure in place of the editor, and configEditor stays null.
                val runtimeEnvironment = RuntimeLoader.loadedRuntime?.environment
                    ?: error("运行环境尚未加载")
                val editor = runtimeEnvironment.createConfigEditor(
                    this,
                    checkNotNull(page.definition),
                    configValues
                )
                contentContainer.addView(editor.view())
                configEditor = editor
            } catch (error: Exception) {
                contentContainer.addView(createTextView("配置页加载失败：${formatError(error)}", 14f))
                Logger.logErrorWithCause("Script config editor failed", error)
            }
        }
    }

    fun buildAccountState(): AccountState? {
        // Typed drafts take priority over the account's stored values. The licence key has no
        // fallback.
        val account = getAccount() ?: return null
        val identityStore = DeviceIdentityStore(this)
        return AccountSupport.buildAccountState(
            identityStore,
            account.deviceName,
            deviceNameDraft ?: account.deviceName,
            controlCodeDraft ?: account.controlCode,
            licenseKeyDraft,
            null,
            licenseRefreshing,
            saving,
            configBusy,
            !pendingResetDeviceId.isNullOrBlank(),
            statusMessage,
            accountNote,
            "",
            identityStore.getDeviceId()
        )
    }

    fun refreshAliasAsync() {
        val page = configPages.getOrNull(selectedPageIndex) ?: return
        if (page.functionName != "freeman_auth") return
        // While the flag is set, repeat calls, such as from onResume, start no second thread.
        if (aliasRefreshing) return
        aliasRefreshing = true
        Thread(ConfigActionTask(this, 1), "freeman-config-alias-refresh").start()
    }

    fun refreshLicenseStatus() {
        // The guards run in order: no refresh while busy, on non-auth pages, while a refresh is
        // running, or when this device id was already handled.
        if (configBusy) return
        val page = configPages.getOrNull(selectedPageIndex) ?: return
        if (page.functionName != "freeman_auth") return
        if (licenseRefreshing) return
        val currentStateKey = DeviceIdentityStore(this).getDeviceId()
        // Already refreshed for this device
        if (lastLicenseState == currentStateKey) return
        licenseRefreshing = true
        // The status text is set, and the views are updated by refreshAuthorization before the
        // thread starts, so the message appears at once.
        statusMessage = "正在从服务端刷新授权状态..."
        refreshAuthorization()
        Thread(ConfigActionTask(this, 2), "freeman-license-status-refresh").start()
    }

    fun saveAndExit() {
        // The open page's edits join the drafts of the other pages before the save.
        configEditor?.saveToDraft(configValues)
        try {
            val runtimeEnvironment = RuntimeLoader.loadedRuntime?.environment
            if (runtimeEnvironment != null) {
                // Routed into the catch, so the user gets a toast and the screen stays open. When
                // no runtime is loaded, nothing is written and the exit continues.
                errorMessage?.let { throw IllegalStateException(it) }
                val schema = ScriptConfigLoader.loadScriptConfig(this).fields
                // Only persist values that the script's schema still declares
                val validValues = configValues.filterKeys { schema.containsKey(it) }
                ScriptConfigStore.writeConfig(this, validValues, schema)
            }
        } catch (error: Exception) {
            Toast.makeText(this, "脚本配置保存失败：${formatError(error)}", Toast.LENGTH_LONG).show()
            return
        }
        HeartbeatManager.wakeHeartbeat(applicationContext)
        resumeScriptFlow()
        // If the account became unreadable, it stops here, without restoring the bar or finishing.
        if (finished) return
        FloatingController.getFloatingUi()?.restoreAfterConfiguration()
        FloatingController.showFloatingBar(applicationContext)
        // Cleared so onDestroy does not restore the floating controller a second time.
        restoreFloatingBall = false
        finishAndRemoveTask()
    }

    fun resumeScriptFlow() {
        // Checks the account first, so an unreadable account cancels the resume. The RESUME
        // command is sent only when resumePending is set.
        if (getAccount() == null) return
        if (resumePending) {
            resumePending = false
            FloatingScriptManager.handleCommand(
                ScriptFlow.Command.RESUME,
                applicationContext,
                true
            )
        }
    }

    fun saveAlias(onComplete: () -> Unit) {
        if (saving || configBusy) return
        val account = getAccount() ?: return
        val controlCode: String = account.controlCode
        // A bound group control code has exactly six digits
        if (!Regex("^[0-9]{6}$").matches(controlCode)) {
            Toast.makeText(this, "请先绑定群控码", Toast.LENGTH_SHORT).show()
            return
        }
        // The live input wins over the draft, and the name is trimmed. The method returns only
        // when both are null, so an empty name still goes through.
        val deviceName = (deviceNameInput?.text?.toString() ?: deviceNameDraft)?.trim() ?: return
        val deviceId = DeviceIdentityStore(this).getDeviceId()
        // The rebuild shows the saving state and disables Save before the background command
        // starts.
        saving = true
        rebuildLayout()
        Thread(
            DeviceCommandTask(this, deviceId, controlCode, deviceName, onComplete),
            "freeman-config-alias-save"
        ).start()
    }

    /** Saves the alias, then runs onComplete (the save-and-exit step) when it is given. */
    fun saveAlias(onComplete: ActivityTaskLambda?) = saveAlias { onComplete?.invoke() }

    /**
     * Updates the existing account views in place with a fresh state, without a full rebuild. It
     * does nothing off the auth page or before those views exist.
     */
    fun refreshAuthorization() {
        val page = configPages.getOrNull(selectedPageIndex) ?: return
        if (page.functionName != "freeman_auth") return
        val views = accountViews ?: return
        val state = buildAccountState() ?: return
        AccountSupport.getAccountUi().refreshAuthorization(this, state, views)
    }

    /** The stored group-control binding, or null (and the error screen) when it cannot be read. */
    fun readSavedBinding(): DeviceBindingStatus? =
        getAccount()?.let { DeviceBindingStatus(it.controlCode, it.deviceName) }

    /** Lines describing an activation: each activated licence, or else the server's message. */
    fun describePage(result: AuthCheckResult): String = describeAuthResult(result)

    /** Shows the refreshed licence status once the background refresh is done. */
    fun renderLicenseStatus() {
        // The background refresh can finish after the activity has closed, so the views are left
        // untouched then.
        if (isFinishing || isDestroyed) return
        refreshAuthorization()
    }
}
