/*
 * Loads the script config pages and saved values, then posts a PageRenderer to the UI thread with
 * both and the timing marks. Any failure along the way gives empty pages and values plus an error
 * message, so rendering still happens.
 */
package app.dranorel

import android.os.SystemClock
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.ServerSettings
import app.license.ScriptConfigLoader
import app.script.ScriptConfigStore
import app.script.ScriptEntries
import app.update.HotUpdateManager
import app.update.RuntimeLoader
import app.update.ScriptUpdater
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.ConfigPage
import diagnostics.Logger

class LoadScriptsTask(private val activity: LuaScriptConfigActivity, private val startTime: Long) : Runnable {
        override fun run() {
            val pageLoadStartTime = SystemClock.elapsedRealtime()
            // Read here and passed through so PageRenderer can preselect a tab; it may be null.
            val openTab = activity.intent.getStringExtra("com.ixrelor.android.settings.OPEN_TAB")
            val (pages, savedValues) = try {
                // The runtime package must be loaded before script pages can be read
                RuntimeLoader.loadedRuntime?.environment ?: error("请返回首页完成运行包更新")
                if (DeviceIdentityStore(activity.applicationContext).isAuthorized()) {
                    val scriptId = ScriptEntries.loadScriptEntry(activity.applicationContext).scriptId
                    // For an authorized device whose script is not installed yet, the encrypted
                    // script is checked against the server first. The callback is empty, so only
                    // the call's own effects matter.
                    if (!HotUpdateManager.hasScriptInstalled(activity.applicationContext, scriptId)) {
                        ScriptUpdater.checkEncryptedScript(activity.applicationContext, DeviceApiClient(ServerSettings.getServerUrl(activity.applicationContext)), DeviceIdentityStore(activity.applicationContext).getDeviceId(), scriptId) {
                        }
                    }
                }
                val catalog = ScriptConfigLoader.loadScriptConfig(activity.applicationContext)
                Pair(catalog.pages, ScriptConfigStore.readConfig(activity.applicationContext))
            } catch (e: Exception) {
                // On failure, pages and values become empty collections, not null, so PageRenderer
                // needs no null checks.
                activity.errorMessage = "脚本配置加载失败：${e.message}"
                Logger.logErrorWithCause("Script configuration load failed", e)
                Pair(emptyList<ConfigPage>(), emptyMap<String, Any>())
            }
            // Together with startTime and pageLoadStartTime, this mark lets StartupTimingTask
            // split startup into stages.
            val pagesLoadedTime = SystemClock.elapsedRealtime()
            activity.runOnUiThread(PageRenderer(activity, pages, openTab, savedValues, startTime, pagesLoadedTime, pageLoadStartTime))
        }
    }
