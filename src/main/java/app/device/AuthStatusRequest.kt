/*
 * Pairs a device id with a session id for an auth status request.
 */
package app.device

/**
 * Omitting sessionId reads SessionConstants.sessionId anew at each construction.
 */
data class AuthStatusRequest(
    val deviceId: String,
    val sessionId: String = SessionConstants.sessionId
)
