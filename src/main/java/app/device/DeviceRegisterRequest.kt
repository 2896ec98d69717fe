/*
 * Carries the fields sent to register a device. sessionId defaults to the process-wide random id
 * in DeviceIdentityStore, and clientVersion and channel have fixed defaults.
 */
package app.device

data class DeviceRegisterRequest(
    val deviceId: String,
    val sessionId: String = DeviceIdentityStore.sessionId,
    val installInstanceId: String,
    val clientDeviceId: String,
    val fingerprintHash: String,
    val clientVersion: String = "1.0.91",
    val channel: String = "prod",
    val deviceName: String,
    val deviceGroup: String,
    val resolution: String,
    val dpi: String,
    val updatePublicKeyBase64: String,
    val updateRecoveryToken: String
)
