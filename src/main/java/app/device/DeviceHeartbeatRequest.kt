/*
 * Heartbeat payload whose sessionId defaults to the identity store's current session ID.
 */
package app.device

data class DeviceHeartbeatRequest(
    val deviceId: String,
    val sessionId: String = DeviceIdentityStore.sessionId,
    val runSessionId: String,
    val runtimeStatus: String,
    val scriptStatus: String,
    val networkStatus: String,
    val deviceName: String,
    val deviceGroup: String,
)
