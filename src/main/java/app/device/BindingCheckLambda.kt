/*
 * Snapshot transform that renames the device only while its binding still holds. The stored device
 * ID and the snapshot's control code must both equal the bound values; otherwise check throws
 * IllegalStateException with the user-facing message.
 */
package app.device

import android.content.Context
import app.dranorel.Snapshot

class BindingCheckLambda(
    private val context: Context,
    private val boundDeviceId: String,
    private val boundControlCode: String,
    private val updatedValue: String,
    private val kind: Int,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return when (kind) {
            0 -> {
                check(DeviceIdentityStore(context).getDeviceId() == boundDeviceId && snapshot.controlCode == boundControlCode) {
                    "设备绑定已变化，请重新打开页面"
                }
                snapshot.copy(deviceName = updatedValue)
            }
            else -> {
                check(DeviceIdentityStore(context).getDeviceId() == boundDeviceId && snapshot.controlCode == boundControlCode) {
                    "设备绑定已变化，请重新打开页面"
                }
                snapshot.copy(deviceName = updatedValue)
            }
        }
    }
}
