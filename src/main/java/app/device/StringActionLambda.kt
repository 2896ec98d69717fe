/*
 * Zero-argument call into a DeviceIdentityStore with fixed text: kind 0 marks a pending reset with
 * it, and other kinds bind it as the device ID.
 */
package app.device

class StringActionLambda(
    private val owner: DeviceIdentityStore,
    private val text: String,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> owner.markPendingReset(text)
            else -> owner.bindDeviceId(text)
        }
    }
}
