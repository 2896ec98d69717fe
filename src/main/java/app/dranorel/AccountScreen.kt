/*
 * Draws the account panel for both the authorization screen and the home screen, turning every
 * button into an AccountAction sent to one caller-supplied consumer, and it also persists
 * settings. Both screens go through buildViews, which adds device, license, control-code, alias
 * and reset widgets and returns their handles in AccountViews, so refreshAuthorization can later
 * rewrite the license labels in place. The license key is kept in private SharedPreferences and
 * the other settings in app-settings.json under the shared config directory.
 */
package app.dranorel

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.license.AtomicFiles
import app.storage.SharedStorage
import com.ixrelor.core.api.AccountAction
import com.ixrelor.core.api.AccountState
import com.ixrelor.core.api.AccountUi
import com.ixrelor.core.api.AccountViews
import com.ixrelor.core.api.HomeState
import com.ixrelor.core.api.LicenseResult
import com.ixrelor.core.api.PermissionGuide
import org.json.JSONObject
import java.io.File
import java.util.function.Consumer

/** Builds the account and home views and reads and writes the app settings. */
class AccountScreen : AccountUi {
    /**
     * The authorization screen passes false, so the control-code editor and reset button are
     * always shown, and alias and shared-card actions depend only on the writing flag.
     */
    override fun authorization(
        activity: Activity,
        container: LinearLayout,
        account: AccountState,
        action: Consumer<AccountAction>
    ): AccountViews = buildViews(activity, container, account, action, false)

    override fun home(
        activity: Activity,
        container: LinearLayout,
        state: HomeState,
        account: AccountState,
        action: Consumer<AccountAction>
    ): AccountViews {
        container.removeAllViews()
        activity.addLabel(container, "自由人 ${state.version} · 首次启动时下载运行环境")
        // Passing true swaps the code editor for a label once a code exists and leaves out the
        // reset button.
        val accountViews = buildViews(activity, container, account, action, true)
        for ((text, operation) in listOf(
            (if (state.overlayGranted) "显示悬浮球" else "开启悬浮窗") to if (state.overlayGranted) {
                AccountAction.SHOW_BALL
            } else {
                AccountAction.OVERLAY_PERMISSION
            },
            "开启超级用户权限" to AccountAction.ROOT_PERMISSION,
            "脚本设置" to AccountAction.SETTINGS,
            "启动脚本" to AccountAction.START
        )) {
            container.addView(Button(activity).apply {
                this.text = text
                setOnClickListener {
                    action.accept(operation)
                }
            })
        }
        return accountViews
    }

    override fun permission(activity: Activity, guide: PermissionGuide, confirm: Runnable) {
        val message = when (guide) {
            PermissionGuide.OVERLAY_PERMISSION -> "请授予悬浮窗权限"
            PermissionGuide.BALL_HIDDEN -> "请先在首页显示悬浮球"
            PermissionGuide.ROOT_PERMISSION, PermissionGuide.ROOT_DENIED ->
                "请在设置或辅助工具中开启root或找云机客服"
        }
        // ROOT_DENIED gets a titled, non-cancelable dialog with only an acknowledge button, so
        // confirm never runs; every other guide offers cancel and a button that runs confirm.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .also { dialog ->
                if (guide == PermissionGuide.ROOT_DENIED) {
                    dialog.setTitle("未获得 root 权限").setCancelable(false).setPositiveButton("知道了", null)
                } else {
                    dialog.setNegativeButton("取消", null).setPositiveButton("确定") { _, _ -> confirm.run() }
                }
            }
            .show()
    }

    override fun licenseType(type: String) = type

    /**
     * Blank parts are dropped before joining with a full-width comma, so an authorized result with
     * empty expiry and message "ok" becomes the authorized label, comma, ok.
     */
    override fun licenseResult(result: LicenseResult): String =
        listOf(
            if (result.authorized) "已授权" else "未授权",
            result.expiry,
            result.message
        ).filter { it.isNotBlank() }.joinToString("，")

    /**
     * Either target view may be absent and is then skipped; details keep only non-blank fields,
     * one per line.
     */
    override fun refreshAuthorization(activity: Activity, account: AccountState, views: AccountViews) {
        views.licenseStatusView?.text = if (account.authorized) "已授权" else "未授权"
        views.licenseDetailsView?.text = listOf(
            account.deviceExpireAt,
            account.activatedLicenses,
            account.activationStatus
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    fun buildViews(
        activity: Activity,
        container: LinearLayout,
        account: AccountState,
        action: Consumer<AccountAction>,
        requireConfirmedCode: Boolean
    ): AccountViews {
        val views = AccountViews()
        // Tapping the device label copies the id as plain text; if no clipboard service is
        // returned, nothing is copied.
        activity.addLabel(container, "设备号  ${account.deviceId}").setOnClickListener {
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(android.content.ClipData.newPlainText("device_id", account.deviceId))
        }
        views.licenseStatusView = activity.addLabel(container, "")
        views.licenseDetailsView = activity.addLabel(container, "")
        views.licenseKeyInput = activity.addEdit(container, account.licenseDraft, "授权码")
        // Activation is disabled while an activation or a reset is already running.
        activity.addAction(
            container,
            action,
            "激活授权",
            AccountAction.ACTIVATE,
            !account.activating && !account.resetting
        )
        // On the home screen any confirmedCode other than the empty string, null included, shows a
        // read-only label, and null reads as pending; an empty code, or the authorization screen,
        // shows the editor instead.
        if (requireConfirmedCode && account.confirmedCode != "") {
            val label = account.confirmedCode?.let { "群控码 $it" } ?: "群控码待确认"
            activity.addLabel(container, label)
        } else {
            // Digits only, at most 6 characters, and locked while a write is in progress.
            val code = activity.addEdit(container, account.codeDraft, "6位群控码").apply {
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
                filters = arrayOf(android.text.InputFilter.LengthFilter(6))
                isEnabled = !account.writing
            }
            views.controlCodeInput = code
            activity.addAction(
                container,
                action,
                "保存并绑定",
                AccountAction.BIND,
                !account.writing && !account.resetting
            )
        }
        views.deviceNameInput = activity.addEdit(container, account.aliasDraft, "设备别名").apply {
            filters = arrayOf(android.text.InputFilter.LengthFilter(64))
        }
        // On home, alias and shared-card actions also need a non-blank confirmed code; for example
        // a null confirmedCode disables both even when nothing is being written.
        activity.addAction(
            container,
            action,
            "保存别名",
            AccountAction.SAVE_ALIAS,
            !account.writing && (!requireConfirmedCode || !account.confirmedCode.isNullOrBlank())
        )
        activity.addAction(
            container,
            action,
            "绑定默认共享卡",
            AccountAction.SHARED,
            !account.writing && (!requireConfirmedCode || !account.confirmedCode.isNullOrBlank())
        )
        // Reset appears only on the authorization screen; its label switches while a reset is
        // pending.
        if (!requireConfirmedCode) {
            activity.addAction(
                container,
                action,
                if (account.pendingReset) "完成本地重置" else "重置设备号",
                AccountAction.RESET,
                !account.writing && !account.resetting
            )
        }
        if (account.bindStatus.isNotBlank()) {
            activity.addLabel(container, account.bindStatus)
        }
        // The alias error label is always created and kept in views, but stays GONE while the
        // error is blank.
        views.aliasReadStatusView = activity.addLabel(container, account.aliasError).apply {
            visibility = if (account.aliasError.isBlank()) android.view.View.GONE else android.view.View.VISIBLE
        }
        // Fills the two empty license labels created above from the account state.
        refreshAuthorization(activity, account, views)
        return views
    }

    fun Activity.addLabel(container: LinearLayout, text: String) =
        TextView(this).apply {
            this.text = text
            container.addView(this)
        }

    fun Activity.addEdit(container: LinearLayout, value: String, hint: String) =
        EditText(this).apply {
            setText(value)
            this.hint = hint
            setSingleLine()
            container.addView(this)
        }

    fun Activity.addAction(
        container: LinearLayout,
        consumer: Consumer<AccountAction>,
        text: String,
        action: AccountAction,
        enabled: Boolean
    ) {
        val button = Button(this).apply {
            this.text = text
            isEnabled = enabled
            setOnClickListener { consumer.accept(action) }
        }
        container.addView(button)
    }

    /**
     * A missing file yields an empty object, so every field falls back to its default: empty
     * strings, and INFO for the log level. Read, parse and permission failures are rethrown as
     * ConfigReadException with the file path and a reason; an empty file fails parsing and reports
     * the format reason.
     */
    @Synchronized
    fun loadSettings(context: Context): Snapshot {
        val secure = context.applicationContext.getSharedPreferences("freeman_app_runtime_settings", Context.MODE_PRIVATE)
        val file = File(SharedStorage.requirePaths(context).configDir, "app-settings.json")
        val settings = try {
            if (file.exists()) {
                JSONObject(file.readText(Charsets.UTF_8))
            } else {
                JSONObject()
            }
        } catch (e: java.io.IOException) {
            throw ConfigReadException(file.absolutePath, "文件无法读取", e)
        } catch (e: org.json.JSONException) {
            throw ConfigReadException(file.absolutePath, "JSON 格式错误", e)
        } catch (e: SecurityException) {
            throw ConfigReadException(file.absolutePath, "没有读取权限", e)
        }
        return Snapshot(
            secure.getString("license_key", "").orEmpty(),
            settings.optString("control_code", ""),
            settings.optString("device_name", ""),
            settings.optString("device_group", ""),
            settings.optString("log_level", "INFO")
        )
    }

    /**
     * Holding this instance's lock across load, change and save stops concurrent updates on the
     * same instance from overwriting each other; loadSettings re-enters the same lock.
     */
    @Synchronized
    fun updateSettings(context: Context, change: (Snapshot) -> Snapshot) {
        saveSettings(context, change(loadSettings(context)))
    }

    fun saveSettings(context: Context, snapshot: Snapshot) {
        // Fields are trimmed before writing and a blank log level is stored as INFO; for example "
        // debug " is stored as "debug".
        val settings = JSONObject()
            .put("control_code", snapshot.controlCode.trim())
            .put("device_name", snapshot.deviceName.trim())
            .put("device_group", snapshot.deviceGroup.trim())
            .put("log_level", snapshot.logLevel.trim().ifBlank { "INFO" })
        val file = File(SharedStorage.requirePaths(context).configDir, "app-settings.json")
        AtomicFiles.writeAtomically(file, settings.toString(2))
        val secure = context.applicationContext.getSharedPreferences("freeman_app_runtime_settings", Context.MODE_PRIVATE)
        val key = snapshot.licenseKey.trim()
        // The key is committed synchronously only when it differs from the stored one; a failed
        // commit throws IllegalStateException through error, after the JSON file has already been
        // written.
        if (secure.getString("license_key", "").orEmpty() != key &&
            !secure.edit().putString("license_key", key).commit()
        ) {
            error("授权码输入保存失败")
        }
    }

    companion object {
        @JvmField
        val INSTANCE = AccountScreen()

        @JvmField
        val STORE = AccountScreen()
    }
}
