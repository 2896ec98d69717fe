package app.device

import android.content.Context

/** The config screen's name for the group-control refresh of [DeviceIdentityService]. */
object LocalDeviceManager {
    fun refreshControlBind(context: Context): GroupControlStatus? = DeviceIdentityService.readGroupControlStatus(context)
}
