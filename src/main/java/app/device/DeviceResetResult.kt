/*
 * Pairs a device id with a nullable local error text after a reset.
 */
package app.device

data class DeviceResetResult(
    val deviceId: String,
    val localError: String?
)
