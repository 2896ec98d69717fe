/*
 * Holds one heartbeat answer: the next interval, authorization, licence key and an optional
 * command.
 */
package app.device

data class DeviceHeartbeatResult(
    val deviceId: String,
    val action: String,
    val nextHeartbeatInSeconds: Int,
    val authorized: Boolean,
    val licenseKey: String,
    val command: DeviceCommand?
)
