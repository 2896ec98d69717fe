/*
 * Turns account actions from two screens into validation, status text, confirmation dialogs and
 * background threads. The constructor's mode picks the screen: 0 runs the home-screen branch, and
 * any other value runs the license settings branch. The activity is cast to the matching class on
 * each call. Each branch checks its own busy flags before it starts work. The settings branch uses
 * the plain `configBusy` and `saving` fields. The home branch claims the atomic
 * `licenseActivating` or `accountSynced` flag before starting a thread. The network work runs in
 * separate task objects on new named threads, and the UI is refreshed right before each thread
 * starts.
 */
package app.control

import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import app.concurrent.BackgroundTask
import app.device.DeviceIdentityStore
import app.device.MultiModeClickListener
import app.dranorel.LicenseActionTask
import R.FloatingController
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.AccountAction
import java.util.function.Consumer

class AccountActionHandler(
    val activity: ComponentActivity,
    val mode: Int,
) : Consumer<AccountAction> {
    /** The home screen's handler, mode 0. */
    constructor(activity: MainActivity) : this(activity, 0)

    override fun accept(value: AccountAction) {
        when (mode) {
            // The cast throws ClassCastException if the activity does not match the mode, so mode
            // 0 must be paired with MainActivity and every other mode with
            // LuaScriptConfigActivity.
            0 -> home(value, activity as MainActivity)
            else -> config(value, activity as LuaScriptConfigActivity)
        }
    }

    private fun config(action: AccountAction, activity: LuaScriptConfigActivity) {
        when (action) {
            AccountAction.ACTIVATE -> {
                // A tap while the settings screen is busy is dropped silently, with no message.
                if (activity.configBusy) return
                val licenseKey = activity.licenseKeyInput?.text?.toString()?.trim().orEmpty()
                if (licenseKey.isBlank()) {
                    activity.statusMessage = "请输入授权码"
                    activity.rebuildLayout()
                    return
                }
                activity.statusMessage = "激活中..."
                activity.rebuildLayout()
                // The trimmed key is handed to LicenseActionTask with mode 0 on a new thread, so
                // activation never blocks the UI thread.
                Thread(LicenseActionTask(activity, licenseKey, 0), "freeman-license-activation").start()
            }

            AccountAction.RESET -> {
                if (activity.configBusy || activity.saving) return
                // The pending id is read fresh on each tap and stored on the activity before the
                // dialog opens. A non-blank id selects the first dialog message; a blank one
                // selects the emulator warning.
                activity.pendingResetDeviceId = DeviceIdentityStore(activity).getPendingResetDeviceId()
                val message = if (activity.pendingResetDeviceId.isNotBlank()) {
                    "服务端已生成设备号 ${activity.pendingResetDeviceId}。本次只完成本地保存与配置清理，不再申请新设备号。继续吗？"
                } else {
                    "仅在复制出的模拟器上操作。重置后本机授权与群控绑定显示将清空，需要重新输入授权码；原设备号和授权仍保留在服务端。确定继续吗？"
                }
                // The dialog only asks for confirmation. Cancel dismisses it with no further
                // action.
                AlertDialog.Builder(activity)
                    .setTitle("重置设备号")
                    .setMessage(message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("重置", MultiModeClickListener(2, activity))
                    .show()
            }

            AccountAction.BIND -> {
                val account = activity.getAccount() ?: return
                if (activity.saving || activity.configBusy) return
                val controlCode = activity.controlCodeInput?.text?.toString()?.trim().orEmpty()
                // Both the trimmed name and the code are compared, so surrounding whitespace alone
                // never counts as a change.
                val aliasChanged = (activity.deviceNameInput?.text?.toString()?.trim().orEmpty()) != activity.lastDeviceName
                // The alias is sent only when something changed. With lastDeviceName "A", input
                // "A" and an unchanged code, an empty string is sent. If either the name or the
                // code differs, the current input is sent.
                val aliasName = if (aliasChanged || controlCode != account.controlCode) {
                    activity.deviceNameInput?.text?.toString()?.trim().orEmpty()
                } else {
                    ""
                }
                // The whole code must be exactly six ASCII digits: "123456" passes, while "12345",
                // "1234567" and "12a456" are rejected with both a note and a toast.
                if (!Regex("^[0-9]{6}$").matches(controlCode)) {
                    activity.accountNote = "请输入6位数字群控码"
                    Toast.makeText(activity, "请输入6位数字群控码", Toast.LENGTH_SHORT).show()
                    return
                }
                activity.accountNote = "绑定中..."
                val deviceId = DeviceIdentityStore(activity).getDeviceId()
                // `saving` is set before the layout rebuild, so the rebuilt screen shows the busy
                // state and the guard above blocks repeated taps while the thread runs.
                activity.saving = true
                activity.rebuildLayout()
                Thread(DeviceBindTask2(activity, deviceId, controlCode, aliasName), "freeman-control-bind").start()
            }

            AccountAction.SAVE_ALIAS -> activity.saveAlias(null)

            AccountAction.SHARED -> {
                val account = activity.getAccount() ?: return
                // Only an account whose saved code is six digits can bind the shared card. That
                // code goes to LicenseActionTask with mode 1.
                if (!Regex("^[0-9]{6}$").matches(account.controlCode)) {
                    Toast.makeText(activity, "请先绑定群控账号", Toast.LENGTH_SHORT).show()
                    return
                }
                Thread(LicenseActionTask(activity, account.controlCode, 1), "freeman-default-shared-bind").start()
            }

            // These actions belong only to the home screen. `error` throws IllegalStateException
            // if one of them reaches this branch.
            AccountAction.SETTINGS,
            AccountAction.START,
            AccountAction.SHOW_BALL,
            AccountAction.OVERLAY_PERMISSION,
            AccountAction.ROOT_PERMISSION,
            -> error("授权设置页不支持 $action")
        }
    }

    private fun home(action: AccountAction, activity: MainActivity) {
        // Until the device identity has been read, only the root request is allowed.
        if (!activity.deviceIdentityReady && action != AccountAction.ROOT_PERMISSION) {
            // The blocked action is not queued; the user has to tap it again once the identity is
            // ready.
            AlertDialog.Builder(activity)
                .setTitle("设备身份尚未就绪")
                .setMessage("请先完成设备身份读取。如果读取失败，请点击「重新读取设备号」。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        when (action) {
            AccountAction.ROOT_PERMISSION -> activity.startRootAccess()

            AccountAction.SETTINGS -> {
                // The settings screen opens only when the permission check passes. The home
                // activity then finishes, so back navigation does not return to it.
                if (activity.checkPermissions()) {
                    activity.startActivity(Intent(activity, LuaScriptConfigActivity::class.java))
                    activity.finish()
                }
            }

            AccountAction.START -> activity.startScript()

            AccountAction.SHOW_BALL -> {
                FloatingController.showFloatingBar(activity)
                activity.renderHome()
            }

            AccountAction.ACTIVATE -> {
                val licenseKey = activity.licenseKeyInput?.text?.toString()?.trim().orEmpty()
                if (licenseKey.isBlank()) {
                    activity.accountLabel = "请输入授权码"
                    activity.renderHome()
                } else if (activity.licenseActivating.compareAndSet(false, true)) {
                    activity.accountLabel = "激活中…"
                    activity.renderHome()
                    Thread(BackgroundTask(3, activity, licenseKey), "freeman-home-license-activation").start()
                }
            }

            AccountAction.OVERLAY_PERMISSION -> {
                FloatingController.requestOverlayPermission(activity)
                // The flag is set right after the permission screen is requested.
                activity.suppressRestart = true
            }

            AccountAction.RESET -> error("设备重置需要进入授权设置页")

            AccountAction.BIND -> {
                val account = activity.loadAccount() ?: return
                val controlCode = activity.controlCodeInput?.text?.toString()?.trim().orEmpty()
                val deviceNameValue = activity.deviceNameInput?.text?.toString()?.trim().orEmpty()
                val aliasChanged = deviceNameValue != activity.lastDeviceName
                // Same alias rule as the settings branch: the name is sent only if it or the code
                // changed, otherwise an empty string.
                val aliasName = if (aliasChanged || controlCode != account.controlCode) deviceNameValue else ""
                if (!Regex("^[0-9]{6}$").matches(controlCode)) {
                    activity.accountNote = "请输入6位数字群控码"
                    activity.renderHome()
                    return
                }
                // `accountSynced` is shared by BIND, SAVE_ALIAS and SHARED, so at most one of
                // these three home tasks starts while the flag is held.
                if (activity.accountSynced.compareAndSet(false, true)) {
                    activity.accountNote = "绑定中…"
                    val deviceId = DeviceIdentityStore(activity).getDeviceId()
                    activity.renderHome()
                    Thread(DeviceBindTask(activity, deviceId, controlCode, aliasName, DeviceBindTask.MODE_HOME), "freeman-home-control-bind").start()
                }
            }

            AccountAction.SAVE_ALIAS -> {
                val account = activity.loadAccount() ?: return
                // Saving an alias needs an already bound six-digit code. The saved code is used,
                // not the input field.
                if (!Regex("^[0-9]{6}$").matches(account.controlCode)) {
                    activity.accountNote = "请先绑定群控码"
                    activity.renderHome()
                    return
                }
                val deviceNameValue = activity.deviceNameInput?.text?.toString()?.trim().orEmpty()
                if (activity.accountSynced.compareAndSet(false, true)) {
                    val deviceId = DeviceIdentityStore(activity).getDeviceId()
                    activity.accountNote = "保存中…"
                    activity.renderHome()
                    // Unlike BIND, the current name is always sent here, even if it has not
                    // changed.
                    Thread(DeviceBindTask(activity, deviceId, account.controlCode, deviceNameValue, DeviceBindTask.MODE_HOME_ALIAS), "freeman-home-alias-save").start()
                }
            }

            AccountAction.SHARED -> {
                // The shared card is bound under the saved control code. Without one, nothing
                // happens.
                val shared = activity.loadAccount()?.controlCode?.takeIf { it.isNotEmpty() }
                if (shared != null && activity.accountSynced.compareAndSet(false, true)) {
                    val deviceId = DeviceIdentityStore(activity).getDeviceId()
                    activity.accountNote = "正在绑定默认共享卡…"
                    activity.renderHome()
                    Thread(DefaultSharedBindTask(activity, deviceId, shared, 0), "freeman-home-default-shared").start()
                }
            }
        }
    }

}
