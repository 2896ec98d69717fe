/*
 * Applies the loaded pages on the UI thread. It appends the fixed auth/group-control page, picks
 * the start tab, merges the saved values and rebuilds, then schedules startup timing for the first
 * draw before refreshing the alias and license status.
 */
package app.dranorel

import android.os.SystemClock
import androidx.core.view.OneShotPreDrawListener
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.ConfigPage

class PageRenderer(
        private val activity: LuaScriptConfigActivity,
        private val pages: List<ConfigPage>,
        private val openTab: String?,
        private val savedValues: Map<String, Any>,
        private val startTime: Long,
        private val pagesLoadedTime: Long,
        private val pageLoadStartTime: Long
    ) : Runnable {
        override fun run() {
            // Loading ran in the background, so the activity may be gone by now; in that case
            // nothing is touched.
            if (activity.isFinishing || activity.isDestroyed) return
            val uiRenderedTime = SystemClock.elapsedRealtime()
            // The auth page is always appended last, so indexOfFirst below finds it and never
            // returns -1; with 3 loaded pages it is index 3.
            activity.configPages = pages + ConfigPage("授权/群控", "freeman_auth", null)
            // Both tab names select the same page, and any other openTab, including null, leaves
            // selectedPageIndex as it was.
            when (openTab) {
                "control" -> {
                    activity.selectedPageIndex = activity.configPages.indexOfFirst { it.functionName == "freeman_auth" }
                }
                "auth" -> {
                    activity.selectedPageIndex = activity.configPages.indexOfFirst { it.functionName == "freeman_auth" }
                }
            }
            // Saved values overwrite any existing keys with the same name.
            activity.configValues.putAll(savedValues)
            activity.rebuildLayout()
            val layoutFinishedTime = SystemClock.elapsedRealtime()
            // StartupTimingTask runs once, just before the root container next draws, which is
            // after the rebuild above.
            OneShotPreDrawListener.add(
                activity.rootContainer,
                StartupTimingTask(activity.rootContainer, startTime, pagesLoadedTime, pageLoadStartTime, uiRenderedTime, layoutFinishedTime, activity)
            )
            activity.refreshAliasAsync()
            activity.refreshLicenseStatus()
        }
    }
