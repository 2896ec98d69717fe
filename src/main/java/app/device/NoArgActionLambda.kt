/*
 * Zero-argument call into a DeviceIdentityStore: kind 0 marks a pending reset with an empty
 * string, and other kinds check authorization.
 */
package app.device

class NoArgActionLambda(
    private val owner: DeviceIdentityStore,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> owner.markPendingReset("")
            1 -> owner.isAuthorized()
            else -> owner.isAuthorized()
        }
    }
}
