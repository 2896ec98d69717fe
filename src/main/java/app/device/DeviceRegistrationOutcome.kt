/*
 * Records the id, registration, authorization and licence key after registration. performedRequest
 * defaults to true.
 */
package app.device

data class DeviceRegistrationOutcome(
    val deviceId: String,
    val registered: Boolean,
    val authorized: Boolean,
    val licenseKey: String,
    val performedRequest: Boolean = true
)
