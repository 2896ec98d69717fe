package app.device

/** The process-wide session id, kept by [DeviceIdentityStore]. */
object SessionConstants {
    val sessionId: String
        get() = DeviceIdentityStore.sessionId
}
