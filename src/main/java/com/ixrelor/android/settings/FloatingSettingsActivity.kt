/*
 * Renders a debug screen as one scrolling vertical list of labels, inputs and buttons, and
 * rebuilds the whole list from stored settings and live status on every change. buildUi() clears
 * rootContainer and inputFields and fills them again; saveConfig() later reads the current inputs.
 * Slow checks (connection test, authorization refresh, diagnostics) write their result into
 * connectionTestResult or authorizationAction and then call buildUi() again on the UI thread. A
 * flag that survives recreation records a trip to the overlay-permission screen. While it is set,
 * results from the connection test do not rebuild the screen.
 */
package com.ixrelor.android.settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import app.device.AuthCheckResult
import app.device.DeviceIdentityStore
import app.device.HeartbeatManager
import app.device.ServerSettings
import R.FloatingController
import app.license.ErrorMessages
import app.license.RuntimeReadyGate
import app.license.StartupErrorScreen
import app.dranorel.ConfigReadException
import app.dranorel.BackgroundTaskRunner
import app.dranorel.ConfigSaver
import app.dranorel.SettingsAction
import app.script.LuaTestRunner
import app.script.ScriptState
import app.script.ScriptEntries
import app.script.ScriptManager
import com.ixrelor.android.bridge.HostPlatformBridge
import diagnostics.Logger

/**
 * 描述：调试页 Activity。
 */
class FloatingSettingsActivity : ComponentActivity() {

    /**
     * Only assigned inside the runtime-ready block of onCreate, so other entry points must check
     * isInitialized before touching it.
     */
    lateinit var rootContainer: LinearLayout
    /**
     * Holds only the EditTexts of the current build, keyed by config name. It is cleared on every
     * rebuild. The linked map keeps the order licenseKey, deviceGroup, logLevel.
     */
    val inputFields = linkedMapOf<String, EditText>()
    /**
     * Replaced on every rebuild. It stays null until the first build; saveConfig then saves an
     * empty string.
     */
    var serverAddressInput: EditText? = null
    /**
     * Set when the permission screen is opened. It is cleared in onResume only once overlays are
     * actually allowed; if permission is refused, it stays true.
     */
    var waitingForOverlayPermission = false
    var connectionTestResult = "未测试"
    /**
     * Free-text status line shared by the authorization, allowlist, root and diagnostics buttons;
     * it is shown only when not blank.
     */
    var authorizationAction = ""

    /** The licence activation's line, shown with the other authorization actions. */
    var licenseMessage: String
        get() = authorizationAction
        set(value) {
            authorizationAction = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the flag after process or configuration recreation, so a return from the
        // permission screen is still recognized.
        waitingForOverlayPermission =
            savedInstanceState?.getBoolean(KEY_WAITING_OVERLAY_PERMISSION_RETURN) ?: false
        // The view tree is created only if the gate runs this block; otherwise rootContainer stays
        // uninitialized.
        RuntimeReadyGate.requireRuntimeReady(this) {
            rootContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            setContentView(ScrollView(this).apply { addView(rootContainer) })
            buildUi()
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards against the gate having withheld the UI in onCreate, where accessing
        // rootContainer would throw.
        if (!::rootContainer.isInitialized) return
        // When the stored config cannot be loaded, the error screen is shown instead and nothing
        // is rebuilt.
        if (StartupErrorScreen.loadOrShowError(this) == null) return
        if (waitingForOverlayPermission && Settings.canDrawOverlays(this)) {
            waitingForOverlayPermission = false
        }
        // Rebuilding on every resume refreshes the permission state and the script status after
        // returning from other screens.
        buildUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_WAITING_OVERLAY_PERMISSION_RETURN, waitingForOverlayPermission)
        super.onSaveInstanceState(outState)
    }

    fun buildUi() {
        val status = ScriptManager.currentStatus()
        val testSnapshot = LuaTestRunner.lastSnapshot.get()
        val entry = ScriptEntries.loadScriptEntry(this)
        val deviceStore = DeviceIdentityStore(this)
        val heartbeatSnapshot = HeartbeatManager.status.get()
        // The config is loaded before any views are removed, so on failure the previous screen
        // stays in place. Every input below is refilled from stored values, so unsaved edits are
        // lost on any rebuild.
        val config = StartupErrorScreen.loadOrShowError(this) ?: return
        inputFields.clear()
        rootContainer.removeAllViews()
        rootContainer.addView(createLabel("Kestrel 调试", 22f))

        addSectionHeader("服务与设备")
        rootContainer.addView(createLabel("服务端地址", 16f))
        serverAddressInput = createEditText(ServerSettings.getBaseUrl(this)).also(rootContainer::addView)
        rootContainer.addView(createLabel("连接测试: $connectionTestResult", 14f))
        rootContainer.addView(createButton("保存服务端地址") { saveConfig(false) })
        rootContainer.addView(createButton("测试服务端连接") {
            val callback = { message: String ->
                connectionTestResult = message
                runOnUiThread {
                    // While returning from the permission screen, the rebuild is skipped; the
                    // message is already stored and onResume shows it.
                    if (!waitingForOverlayPermission) buildUi()
                }
            }
            BackgroundTaskRunner.runInBackground(
                activity = this,
                action = {
                    val resultMessage = try {
                        ServerSettings.testConnection(this)
                    } catch (e: ConfigReadException) {
                        // Config-read failures get their user-facing message; any other exception
                        // shows its own message, or a network hint when it has none.
                        StartupErrorScreen.userMessage(e)
                    } catch (e: Exception) {
                        "连接失败：${e.message ?: "请检查网络和服务端地址"}"
                    }
                    callback(resultMessage)
                },
            )
        })

        rootContainer.addView(createLabel("本地 App 配置", 16f))
        addInputField("licenseKey", "许可证输入/切换", config.licenseKey)
        // The alias is only displayed, not added to inputFields, so saveConfig never writes it
        // from here.
        val aliasText = config.deviceName.ifBlank { "未设置" }
        rootContainer.addView(createLabel("设备别名：$aliasText（在授权/群控页修改）", 13f))
        addInputField("deviceGroup", "设备分组", config.deviceGroup)
        addInputField("logLevel", "日志级别", config.logLevel)
        rootContainer.addView(createLabel("设备编号: ${deviceStore.getDeviceId()}", 13f))
        rootContainer.addView(createLabel("授权状态: ${if (deviceStore.isAuthorized()) "已授权" else "未授权"}", 13f))
        rootContainer.addView(createLabel("服务端许可证: ${deviceStore.getLicenseKey().ifBlank { "none" }}", 13f))
        if (authorizationAction.isNotBlank()) {
            rootContainer.addView(createLabel("授权操作: $authorizationAction", 13f))
        }
        rootContainer.addView(createLabel("心跳状态: ${heartbeatSnapshot.pollerStatus}", 13f))
        rootContainer.addView(createButton("保存配置") { saveConfig(true) })
        rootContainer.addView(createButton("保存并退出调试页") {
            // Exits only when saveConfig reports success, so a failed save keeps the user on the
            // page with the error.
            if (saveConfig(true)) finish()
        })
        rootContainer.addView(createButton("打开脚本配置") {
            startActivity(Intent(this, ScriptSelectActivity::class.java))
        })
        rootContainer.addView(createButton("激活/刷新授权") {
            // A saved licence key is activated by the screen's activation handler; without one
            // the authorization status is refreshed.
            val saved = StartupErrorScreen.loadOrShowError(this) ?: return@createButton
            if (saved.licenseKey.isNotBlank()) return@createButton SettingsAction(this, 10).invoke()
            authorizationAction = "正在刷新授权..."
            // Rebuilds first so the "refreshing" text shows before the background check starts.
            buildUi()
            BackgroundTaskRunner.runInBackground(
                activity = this,
                action = {
                    val message = try {
                        val result = app.device.DeviceHealthChecker.performAuthCheckEveryTime(this)
                        // formatLicense already ends with the translated message, if any.
                        "授权刷新：${formatLicense(result)}"
                    } catch (e: Exception) {
                        "授权刷新失败：${e.message ?: "请稍后重试"}"
                    }
                    runOnUiThread {
                        authorizationAction = message
                        buildUi()
                    }
                },
            )
        })

        addSectionHeader("权限与诊断")
        rootContainer.addView(createLabel("悬浮窗权限: ${if (Settings.canDrawOverlays(this)) "已授权" else "未授权"}", 14f))
        rootContainer.addView(createLabel("截图/root状态: ${HostPlatformBridge.screenFrameStatus()}", 13f))
        rootContainer.addView(createLabel("前台包名: ${HostPlatformBridge.foregroundPackageName()}", 13f))
        rootContainer.addView(createLabel("应用控制白名单: ${HostPlatformBridge.appControlAllowlist()}", 13f))
        rootContainer.addView(createButton("清空应用控制白名单") {
            try {
                HostPlatformBridge.clearAppControlAllowlist()
                authorizationAction = "应用控制白名单已清空"
            } catch (e: Exception) {
                authorizationAction = "清空白名单失败：${ErrorMessages.translateMessage(e.message ?: "")}"
            }
            // Allowlist clearing runs synchronously on the click, and either outcome is shown
            // through authorizationAction.
            buildUi()
        })
        rootContainer.addView(createButton("申请悬浮窗权限") {
            // The flag must be set before leaving, so that onResume and onSaveInstanceState see
            // it.
            waitingForOverlayPermission = true
            startActivity(FloatingController.buildOverlayPermissionIntent(this))
        })
        rootContainer.addView(createButton("预热 root 权限") {
            try {
                val result = HostPlatformBridge.warmupRoot()
                // Each missing map key falls back to "unknown" or "-", so a partial result still
                // produces a full line.
                authorizationAction = "root 预热：后端=${result["backend"] ?: "unknown"}, uid=${result["uid"] ?: "-"}, root超时=${result["fallbackRootTimeout"] ?: "-"}, 元布局超时=${result["layoutMetaTimeout"] ?: "-"}"
            } catch (e: Exception) {
                authorizationAction = "root 预热失败：${ErrorMessages.translateMessage(e.message ?: "")}"
            }
            buildUi()
        })
        rootContainer.addView(createButton("一键诊断") {
            authorizationAction = "正在诊断..."
            buildUi()
            BackgroundTaskRunner.runInBackground(
                activity = this,
                action = {
                    val serverStatus = try {
                        "服务端：${ServerSettings.testConnection(this)}"
                    } catch (e: Exception) {
                        "服务端：${StartupErrorScreen.userMessage(e)}"
                    }
                    val root = try {
                        val info = HostPlatformBridge.rootStatus()
                        "root：后端=${info["backend"] ?: "unknown"}, uid=${info["uid"] ?: "-"}, root用时=${info["preferRootCost"] ?: "-"}"
                    } catch (e: Exception) {
                        StartupErrorScreen.userMessage(e)
                    }
                    val frame = try {
                        val info = HostPlatformBridge.screenFrameStatus()
                        "截图：状态=${info["status"] ?: "unknown"}, 方式=${info["mode"] ?: "unknown"}, 超时=${info["fallbackRootTimeout"] ?: "-"}"
                    } catch (e: Exception) {
                        StartupErrorScreen.userMessage(e)
                    }
                    runOnUiThread {
                        // Combines the three checks with a full-width bar, for example
                        // "服务端：…｜root：…｜截图：…".
                        authorizationAction = "$serverStatus｜$root｜$frame"
                        buildUi()
                    }
                },
            )
        })

        addSectionHeader("脚本控制")
        rootContainer.addView(createLabel("脚本入口: ${entry.label}", 14f))
        rootContainer.addView(createLabel("脚本路径: ${entry.assetPath}", 13f))
        rootContainer.addView(createLabel("控制状态: ${status.state}", 14f))
        rootContainer.addView(createLabel("脚本状态: ${testSnapshot.status}", 14f))
        rootContainer.addView(createLabel("最近动作: ${status.action}", 14f))
        // The message falls back from the control status to the last test error, then to "none".
        rootContainer.addView(
            createLabel(
                "消息: ${status.message ?: testSnapshot.errorMessage ?: "none"}",
                14f,
            ),
        )
        ScriptEntries.BUILTIN_ENTRIES.forEach { builtinEntry ->
            rootContainer.addView(
                createButton("使用${builtinEntry.label}") {
                    // Saving and then rebuilding updates the labels and the entry captured by the
                    // control buttons below.
                    ScriptEntries.saveScriptEntry(this, builtinEntry)
                    buildUi()
                },
            )
        }
        rootContainer.addView(createButton("显示/隐藏悬浮窗") {
            if (FloatingController.isFloatingBarVisible()) {
                FloatingController.hideFloatingBar()
            } else {
                // Uses the entry read at the start of this build, which is current because every
                // entry change rebuilds.
                FloatingController.launchFromCurrentActivity(this, entry)
            }
        })
        // 按当前控制状态只显示暂停、继续或开始中的一个按钮
        when (status.state) {
            ScriptState.RUNNING -> {
                rootContainer.addView(createButton("暂停 Lua 脚本") {
                    FloatingController.pauseFromSettings(this)
                })
            }

            ScriptState.PAUSED -> {
                rootContainer.addView(createButton("继续 Lua 脚本") {
                    FloatingController.continueFromSettings(this, entry)
                })
            }

            else -> {
                rootContainer.addView(createButton("开始 Lua 脚本") {
                    FloatingController.launchFromSettings(this, entry)
                })
            }
        }
        // Stop is always shown, whatever the control state.
        rootContainer.addView(createButton("停止 Lua 脚本") {
            FloatingController.stopFromSettings(this, entry)
        })
    }

    fun saveConfig(rebindHeartbeat: Boolean): Boolean {
        return try {
            // The base URL is saved before the other fields. If ConfigSaver then throws, the URL
            // change has already been stored.
            ServerSettings.setBaseUrl(this, serverAddressInput?.text?.toString().orEmpty())
            // The values are read at save time, for example {licenseKey=…, deviceGroup=…,
            // logLevel=…}, in inputFields order.
            ConfigSaver.save(this) { inputFields.mapValues { (_, editText) -> editText.text.toString() } }
            // Runs after the save, so the level from the new config can take effect.
            Logger.configureLevel(applicationContext)
            if (rebindHeartbeat) {
                HeartbeatManager.wakeHeartbeat(applicationContext)
            }
            true
        } catch (e: ConfigReadException) {
            StartupErrorScreen.showStartupError(this, e)
            false
        } catch (e: Exception) {
            Toast.makeText(this, "配置保存失败：${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }

    fun addInputField(key: String, label: String, value: String) {
        rootContainer.addView(createLabel(label, 13f))
        val editText = createEditText(value)
        // Registering the field is what makes it part of the next saveConfig.
        inputFields[key] = editText
        rootContainer.addView(editText)
    }

    fun createEditText(value: String): EditText {
        return EditText(this).apply {
            setText(value)
            textSize = 13f
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    @Suppress("SameParameterValue")
    fun createLabel(content: String, size: Float): TextView {
        return TextView(this).apply {
            text = content
            textSize = size
            gravity = Gravity.START
            // The padding is given in dp and converted, so spacing scales with screen density.
            setPadding(0, dpToPx(4), 0, dpToPx(4))
        }
    }

    fun addSectionHeader(title: String) {
        rootContainer.addView(
            createLabel(title, 18f).apply {
                // Replaces the label's 4dp padding with more space above, to separate the
                // sections.
                setPadding(0, dpToPx(18), 0, dpToPx(6))
            },
        )
    }

    fun createButton(title: String, action: () -> Unit): Button {
        return Button(this).apply {
            text = title
            textSize = 13f
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8)
            }
        }
    }

    fun dpToPx(value: Int): Int {
        val density = resources.displayMetrics.density
        // Truncates toward zero: 18dp at density 1.5 gives 27px, and 4dp at 2.75 gives 11px.
        return (value * density).toInt()
    }

    companion object {
        private const val KEY_WAITING_OVERLAY_PERMISSION_RETURN = "waiting_overlay_permission_return"

        /**
         * Builds an outcome word followed only by the non-empty details. For example, authorized,
         * type "pro", blank expiry, quota 3 of 10 and a blank message give "成功，类型=pro，共享余额=3/10".
         */
        fun formatLicense(result: AuthCheckResult): String {
            val parts = mutableListOf(if (result.authorized) "成功" else "失败")
            if (result.licenseType.isNotBlank()) parts.add("类型=${result.licenseType}")
            if (result.expireAt.isNotBlank()) parts.add("到期=${result.expireAt}")
            // Quota is shown only when a total exists; a total of 0 hides remaining as well.
            if (result.quotaTotal > 0) parts.add("共享余额=${result.quotaRemaining}/${result.quotaTotal}")
            if (result.message.isNotBlank()) {
                parts.add(ErrorMessages.translateMessage(result.message))
            }
            return parts.joinToString("，")
        }
    }
}
