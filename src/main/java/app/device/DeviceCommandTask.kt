package app.device

import app.dranorel.AccountScreen
import app.dranorel.ResultHandler
import com.ixrelor.android.settings.LuaScriptConfigActivity
import diagnostics.LogWriter

/**
 * Kind 0 uploads one log entry for [LogWriter], queueing a later attempt (at most three) when the
 * upload fails. Kind 1 saves the device alias from the config screen on the server, then in the
 * settings, and reports through ResultHandler mode 0; onComplete runs after a successful save.
 */
class DeviceCommandTask private constructor(
    private val kind: Int,
    private val owner: Any,
    private val commandId: Long?,
    private val level: String,
    private val message: String,
    private val tag: String,
    private val attempt: Int,
    private val onComplete: (() -> Unit)?,
) : Runnable {
    constructor(
        writer: LogWriter,
        commandId: Long?,
        level: String,
        message: String,
        tag: String,
        attempt: Int,
    ) : this(0, writer, commandId, level, message, tag, attempt, null)

    /** level carries the device id, message the control code and tag the new name. */
    constructor(
        activity: LuaScriptConfigActivity,
        deviceId: String,
        controlCode: String,
        deviceName: String,
        onComplete: () -> Unit,
    ) : this(1, activity, null, deviceId, controlCode, deviceName, 1, onComplete)

    override fun run() {
        when (kind) {
            0 -> {
                val writer = owner as LogWriter
                try {
                    writer.upload(commandId, level, message, tag)
                } catch (error: Exception) {
                    if (attempt < MAX_ATTEMPTS) {
                        writer.retry(DeviceCommandTask(writer, commandId, level, message, tag, attempt + 1))
                    }
                }
            }
            else -> {
                val activity = owner as LuaScriptConfigActivity
                val deviceId = level
                val controlCode = message
                val context = activity.applicationContext
                val result = runCatching<Any?> {
                    val saved = DeviceApiClient(ServerSettings.getBaseUrl(context))
                        .setDeviceAlias(deviceId, controlCode, tag)
                    // The name is kept only while the device and its group code are unchanged.
                    AccountScreen.INSTANCE.updateSettings(context, BindingCheckLambda(context, deviceId, controlCode, saved, 0))
                    "别名已保存：$saved"
                }
                activity.runOnUiThread {
                    ResultHandler(activity, result, 0).run()
                    if (result.isSuccess) onComplete?.invoke()
                }
            }
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
