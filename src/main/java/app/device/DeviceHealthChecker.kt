package app.device

import android.content.Context
import app.license.DeviceCommandHandler

object DeviceHealthChecker {
    /**
     * Registers when needed and asks the server for this device's licence status on every call,
     * storing what it answers. Network and server failures throw.
     */
    fun performAuthCheckEveryTime(context: Context): AuthCheckResult {
        val store = DeviceIdentityStore(context)
        val apiClient = DeviceApiClient(ServerSettings.getBaseUrl(context))
        val registration = DeviceCommandHandler(context, store).register(apiClient)
        val result = apiClient.queryDeviceStatus(AuthStatusRequest(registration.deviceId))
        store.saveLicense(result.licenseKey, registration.registered, result.authorized)
        HeartbeatManager.updateStatus(authorized = result.authorized, licenseKey = result.licenseKey)
        return result
    }
}
