package app.device

import android.content.Context

/**
 * The device server's address, one setting kept in the app's preferences and edited on the debug
 * screen. Until one is saved, the server on this machine is used.
 */
object ServerSettings {
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8080"
    private const val PREFS_NAME = "freeman_server_settings"
    private const val KEY_BASE_URL = "base_url"

    /** A blank saved address falls back to [DEFAULT_BASE_URL]. */
    fun getBaseUrl(context: Context): String =
        prefs(context).getString(KEY_BASE_URL, null)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE_URL

    fun getServerUrl(context: Context): String = getBaseUrl(context)

    fun setBaseUrl(context: Context, baseUrl: String) {
        prefs(context).edit().putString(KEY_BASE_URL, baseUrl.trim()).apply()
    }

    /** Asks the saved server for its health, e.g. "device-server UP"; throws when it cannot. */
    fun testConnection(context: Context): String = DeviceApiClient(getBaseUrl(context)).checkServerHealth()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
