/*
 * Applies background results to the activity on the UI thread, with mode choosing the kind: 0 is a
 * save of account settings, 1 is a device reset, and any other value is an alias read. Each branch
 * first clears its busy flag and stops if the activity is finishing or destroyed. Otherwise it
 * updates drafts, status text and layout.
 */
package app.dranorel

import android.widget.Toast
import app.device.DeviceResetResult
import app.device.HeartbeatManager
import com.ixrelor.android.settings.LuaScriptConfigActivity

class ResultHandler(private val activity: LuaScriptConfigActivity, private val result: Result<Any?>, private val mode: Int) : Runnable {
        override fun run() {
            when (mode) {
                0 -> {
                    // The flag is cleared before the lifecycle check, so it is reset even when the
                    // rest is skipped.
                    activity.saving = false
                    if (activity.isFinishing || activity.isDestroyed) return
                    // A failure shows the formatted error; a success must carry a String, which
                    // becomes both the note and the toast text.
                    val message = result.exceptionOrNull()?.let { LuaScriptConfigActivity.formatError(it) } ?: result.getOrNull() as String
                    activity.accountNote = message
                    if (result.isSuccess) {
                        val account = activity.getAccount()
                        // With no account, the method returns before the toast and the rebuild.
                        if (account == null) return
                        activity.controlCodeDraft = account.controlCode
                        activity.deviceNameDraft = account.deviceName
                        // Input view references are dropped once the drafts hold the account
                        // values.
                        activity.controlCodeInput = null
                        activity.deviceNameInput = null
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    // Editor values go to the draft before rebuildLayout so the rebuild keeps
                    // them.
                    activity.configEditor?.saveToDraft(activity.configValues)
                    activity.rebuildLayout()
                }
                1 -> {
                    activity.configBusy = false
                    if (activity.isFinishing || activity.isDestroyed) return
                    val resetResult = result.getOrNull() as DeviceResetResult?
                    if (resetResult != null) {
                        val error = resetResult.localError
                        val deviceId = resetResult.deviceId
                        // An empty value means the local reset finished. Otherwise the new device
                        // id is kept so the local reset can be completed later, as the status
                        // message asks.
                        activity.pendingResetDeviceId = if (error == null) "" else deviceId
                        activity.statusMessage = if (error == null) {
                            "已重置为 ${deviceId}，请输入新授权码激活"
                        } else {
                            "服务端已生成新号 ${deviceId}，$error。请修复后点击完成本地重置。"
                        }
                        // All license, control-code and device-name drafts and inputs are cleared
                        // whether or not the local step failed.
                        activity.lastLicenseState = ""
                        activity.licenseKeyDraft = ""
                        activity.licenseKeyInput = null
                        activity.controlCodeDraft = ""
                        activity.controlCodeInput = null
                        activity.deviceNameDraft = ""
                        activity.deviceNameInput = null
                        // The heartbeat is woken only after a reset with no local error.
                        if (error == null) {
                            HeartbeatManager.wakeHeartbeat(activity.applicationContext)
                        }
                    } else {
                        // Reached when no DeviceResetResult is present, and the exception is
                        // formatted into the status.
                        activity.statusMessage = LuaScriptConfigActivity.formatError(requireNotNull(result.exceptionOrNull()))
                    }
                    activity.rebuildLayout()
                }
                else -> {
                    activity.aliasRefreshing = false
                    if (activity.isFinishing || activity.isDestroyed) return
                    // A failure only toasts; the success branch below is then skipped.
                    val exception = result.exceptionOrNull()
                    if (exception != null) {
                        Toast.makeText(activity, "别名读取失败：${LuaScriptConfigActivity.formatError(exception)}", Toast.LENGTH_LONG).show()
                    }
                    if (result.isSuccess) {
                        val account = activity.getAccount()
                        if (account != null) {
                            val currentInput = activity.deviceNameInput?.text?.toString() ?: activity.deviceNameDraft
                            val serverName = account.deviceName
                            // The server name replaces the input only while the user has not
                            // changed it from the last server name. For example, with
                            // lastDeviceName "A", input "A" and server "B", the field becomes "B",
                            // but an input of "C" is kept.
                            if (currentInput == null || currentInput == activity.lastDeviceName) {
                                activity.deviceNameDraft = serverName
                                activity.deviceNameInput?.let { editText ->
                                    if (editText.text.toString() != serverName) {
                                        editText.setText(serverName)
                                    }
                                }
                            }
                            // This is recorded even when the input was kept, so the next
                            // comparison is against the newest server name.
                            activity.lastDeviceName = serverName
                        }
                    }
                }
            }
        }
    }
