package app.dranorel

import android.content.Context

/**
 * Saves the debug screen's local config (licenseKey, deviceGroup, logLevel) into the app settings
 * that AccountScreen reads and writes. Keys absent from the map keep their stored value.
 */
object ConfigSaver {
    fun save(context: Context, values: () -> Map<String, String>) {
        AccountScreen.INSTANCE.updateSettings(context) { current ->
            val input = values()
            current.copy(
                licenseKey = input["licenseKey"] ?: current.licenseKey,
                deviceGroup = input["deviceGroup"] ?: current.deviceGroup,
                logLevel = input["logLevel"] ?: current.logLevel,
            )
        }
    }
}

