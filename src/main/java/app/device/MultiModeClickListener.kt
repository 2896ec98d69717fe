package app.device

import android.content.DialogInterface
import app.control.BackgroundTask
import com.ixrelor.android.settings.LuaScriptConfigActivity
import java.util.concurrent.CountDownLatch

/**
 * Dialog buttons picked by [mode]: 0 is the transfer dialog's 取消返回 (the latch is released
 * without accepting), 2 is the 重置 button of the reset dialog on the config screen.
 */
class MultiModeClickListener(
    private val mode: Int,
    private val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> (target as CountDownLatch).countDown()
            else -> {
                val activity = target as LuaScriptConfigActivity
                if (activity.configBusy || activity.saving) return
                // A pending reset id (kept in activity.pendingResetDeviceId) means the server part is
                // done and only the local part is left; otherwise the server issues a new id first.
                val expectedDeviceId = DeviceIdentityStore(activity).getDeviceId()
                activity.configBusy = true
                activity.statusMessage = if (activity.pendingResetDeviceId.isBlank()) "重置中..." else "正在完成本地重置..."
                activity.rebuildLayout()
                Thread(BackgroundTask(activity, activity.pendingResetDeviceId, expectedDeviceId, 4), "freeman-device-reset").start()
            }
        }
    }
}
