package app.update

import android.content.Context
import app.device.DeviceApiClient

/**
 * Makes sure the encrypted package of a script is installed or staged before it is used.
 */
object ScriptUpdater {
    fun checkEncryptedScript(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
        scriptId: String,
        onProgress: (Int) -> Unit,
    ): PreparedScript =
        HotUpdateManager.checkEncryptedScript(context, apiClient, deviceId, scriptId = scriptId, onProgress = onProgress)
}
