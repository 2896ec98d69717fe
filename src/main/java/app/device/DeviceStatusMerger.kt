/*
 * Applies a partial status update to a HeartbeatSnapshot. Each non-null constructor value replaces
 * the matching snapshot field, and each null one keeps the snapshot's value. Because it implements
 * UnaryOperator, it can be passed wherever an update function over snapshots is expected.
 */
package app.device

import java.util.function.UnaryOperator

internal class DeviceStatusMerger(
    val pollerStatus: String?,
    val deviceId: String?,
    val registered: Boolean?,
    val authorized: Boolean?,
    val licenseKey: String?,
    val lastHeartbeatAt: String?,
    val lastServerAction: String?,
    val lastNetworkError: String?,
    val lastCommandId: String?,
    val lastCommandType: String?,
    val localPendingStatus: String?,
    val localPendingAttempts: Int?,
    val lastReceiptStatus: String?,
    val lastReceiptMessage: String?
) : UnaryOperator<HeartbeatSnapshot> {
    /**
     * Null means "unchanged", so this merger can never clear a field to null. For example,
     * lastNetworkError = null leaves an old error in place, while "" overwrites it.
     */
    override fun apply(snapshot: HeartbeatSnapshot): HeartbeatSnapshot =
        HeartbeatSnapshot(
            pollerStatus = pollerStatus ?: snapshot.pollerStatus,
            deviceId = deviceId ?: snapshot.deviceId,
            registered = registered ?: snapshot.registered,
            authorized = authorized ?: snapshot.authorized,
            licenseKey = licenseKey ?: snapshot.licenseKey,
            lastHeartbeatAt = lastHeartbeatAt ?: snapshot.lastHeartbeatAt,
            lastServerAction = lastServerAction ?: snapshot.lastServerAction,
            lastNetworkError = lastNetworkError ?: snapshot.lastNetworkError,
            lastCommandId = lastCommandId ?: snapshot.lastCommandId,
            lastCommandType = lastCommandType ?: snapshot.lastCommandType,
            localPendingStatus = localPendingStatus ?: snapshot.localPendingStatus,
            localPendingAttempts = localPendingAttempts ?: snapshot.localPendingAttempts,
            lastReceiptStatus = lastReceiptStatus ?: snapshot.lastReceiptStatus,
            lastReceiptMessage = lastReceiptMessage ?: snapshot.lastReceiptMessage
        )
}
